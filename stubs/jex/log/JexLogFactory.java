// Stand-in for the JEX framework class JexLogFactory.
package jex.log;

/**
 * Hands out loggers over java.util.logging.
 */
public class JexLogFactory {

	public static JexLogger getLogger(Class<?> clazz) {
		return new JexLogger(clazz.getName());
	}

	public static JexLogger getLogger(String category, Class<?> clazz) {
		return getLogger(clazz);
	}

	public static JexLogger getLogger(String category, Class<?> clazz, boolean additivity) {
		return getLogger(clazz);
	}
}

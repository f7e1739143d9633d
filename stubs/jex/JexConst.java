// Stand-in for the JEX framework class JexConst.
package jex;

/**
 * The framework's settings, read from the system properties
 * and then the environment.
 */
public class JexConst {

	public static String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}
}

// Stand-in for the JEX framework class JexSystem.
package jex.sys;

import java.io.File;

import jex.JexConst;
import jex.data.JexData;
import jex.enums.JexType;

/**
 * JEX_HOME, the system settings and the creation of JexData.
 */
public class JexSystem {

	public static String getJexHome() {
		return getProperty("JEX_HOME", new File("").getAbsolutePath());
	}

	public static String getProperty(String key) {
		return JexConst.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		String value = getProperty(key);
		return value != null ? value : def;
	}

	public static JexData createJexData(String className) {
		try {
			return (JexData) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(className, e);
		}
	}

	public static JexData createJexData(String id, JexType type, JexType ioType) {
		return new JexData(id);
	}
}

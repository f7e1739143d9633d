// Stand-in for the JEX framework class JexSystemConfig.
package jex.sys;

import java.io.File;
import java.io.IOException;

import jex.util.JexProperties;

/**
 * The optional settings file JEX_HOME/jex_system.properties,
 * whose keys are "path/key" (for example agent/host=127.0.0.1:9100).
 */
public class JexSystemConfig {

	public static final String FILE_NAME = "jex_system.properties";

	public static String get(String path, String key) {
		File file = new File(JexSystem.getJexHome(), FILE_NAME);
		if (!file.isFile()) {
			return null;
		}
		JexProperties prop = new JexProperties();
		try {
			prop.load(file);
		} catch (IOException e) {
			return null;
		}
		return prop.getProperty(path + "/" + key);
	}
}

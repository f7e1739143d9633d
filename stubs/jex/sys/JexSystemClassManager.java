// Stand-in for the JEX framework class JexSystemClassManager.
package jex.sys;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import jex.util.FileUtil;

/**
 * Loads classes from the jars in JEX_HOME/lib,
 * then from the class path.
 */
public class JexSystemClassManager {

	private static ClassLoader _loader = null;

	private static synchronized ClassLoader getClassLoader() throws MalformedURLException {
		if (_loader == null) {
			List<URL> urls = new ArrayList<URL>();
			File[] jars = FileUtil.getFiles(new File(JexSystem.getJexHome(), "lib"), false, ".jar", ".zip");
			if (jars != null) {
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
			_loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), JexSystemClassManager.class.getClassLoader());
		}
		return _loader;
	}

	public static Class<?> getClass(String name) {
		try {
			return Class.forName(name, false, getClassLoader());
		} catch (ClassNotFoundException | LinkageError | MalformedURLException e) {
			return null;
		}
	}
}

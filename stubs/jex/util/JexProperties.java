// Stand-in for the JEX framework class JexProperties.
package jex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a file; a key of a section is "section/key".
 */
public class JexProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public void setProperty(String section, String key, String value) {
		setProperty(section == null ? key : section + "/" + key, value);
	}

	public void load(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	public void store(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		}
	}
}

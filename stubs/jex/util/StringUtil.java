// Stand-in for the JEX framework class StringUtil.
package jex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	public static boolean isBlank(Object value) {
		return value == null || String.valueOf(value).trim().length() == 0;
	}

	public static String null2void(String value) {
		return null2void(value, "");
	}

	public static String null2void(String value, String def) {
		return value == null ? def : value;
	}

	public static int toInt(String value, int def) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static String toString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}

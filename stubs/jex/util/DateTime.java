// Stand-in for the JEX framework class DateTime.
package jex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates with Oracle-style patterns
 * (YYYY, MM, DD, HH or HH24, MI, SS, any case).
 */
public class DateTime {

	private static final DateTime _instance = new DateTime();

	public static DateTime getInstance() {
		return _instance;
	}

	public String getDate(String format) {
		return getDate(System.currentTimeMillis(), format);
	}

	public String getDate(long millis, String format) {
		String pattern = format.toUpperCase().replace("HH24", "HH").replace("YYYY", "yyyy").replace("DD", "dd")
				.replace("MI", "mm").replace("SS", "ss");
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}

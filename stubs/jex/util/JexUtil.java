// Stand-in for the JEX framework class JexUtil.
package jex.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class JexUtil {

	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	/**
	 * copies length bytes (fewer when the input ends first) and flushes
	 */
	public static void copyStream(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buff = new byte[8192];
		int nLeft = length;
		int nRead;
		while (nLeft > 0 && (nRead = in.read(buff, 0, Math.min(buff.length, nLeft))) != -1) {
			out.write(buff, 0, nRead);
			nLeft -= nRead;
		}
		out.flush();
	}

	public static boolean toBoolean(String value) {
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "Y".equalsIgnoreCase(value.trim()));
	}

	public static int toInt(String value, int def) {
		return StringUtil.toInt(value, def);
	}

	public static long toLong(Object value, long def) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * writes all of buff, also on a non-blocking channel
	 */
	public static void writeChannel(ByteChannel channel, byte[] buff) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(buff);
		while (buffer.hasRemaining()) {
			if (channel.write(buffer) == 0) {
				Thread.yield();
			}
		}
	}

	public static void writeStream(OutputStream out, byte[] buff) throws IOException {
		out.write(buff);
		out.flush();
	}
}

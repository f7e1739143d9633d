// Stand-in for the JEX framework class JexTRUtil.
package jex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import jex.resource.net.socket.JexSocketReader;

/**
 * Reads one wire frame, n ASCII digits giving the body's length
 * and then the body, and returns the body. It reads exactly that much: what follows stays unread.
 */
public class JexTRUtil {

	public static byte[] loadChannelHeader(int n, ByteChannel channel) throws IOException {
		return loadChannelHeader(n, false, false, channel);
	}

	public static byte[] loadChannelHeader(int n, boolean b1, boolean b2, ByteChannel channel) throws IOException {
		return readChannel(channel, toLength(readChannel(channel, n)));
	}

	public static byte[] loadReaderHeader(int n, boolean b1, boolean b2, JexSocketReader reader) throws IOException {
		return loadStreamHeader(n, b1, b2, reader.getInputStream());
	}

	public static byte[] loadStreamHeader(int n, boolean b1, boolean b2, InputStream in) throws IOException {
		return readStream(in, toLength(readStream(in, n)));
	}

	private static int toLength(byte[] digits) throws IOException {
		try {
			return Integer.parseInt(new String(digits, "US-ASCII").trim());
		} catch (NumberFormatException e) {
			throw new IOException("invalid frame length :: " + new String(digits, "US-ASCII"));
		}
	}

	private static byte[] readChannel(ByteChannel channel, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			int nRead = channel.read(buffer);
			if (nRead < 0) {
				throw new EOFException("end of stream");
			} else if (nRead == 0) {
				Thread.yield();
			}
		}
		return buffer.array();
	}

	private static byte[] readStream(InputStream in, int length) throws IOException {
		byte[] buff = new byte[length];
		int nOffset = 0;
		while (nOffset < length) {
			int nRead = in.read(buff, nOffset, length - nOffset);
			if (nRead < 0) {
				throw new EOFException("end of stream");
			}
			nOffset += nRead;
		}
		return buff;
	}
}

// Stand-in for the JEX framework class ByteUtil.
package jex.util;

public class ByteUtil {

	public static byte[] mergeByte(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}

// Stand-in for the JEX framework class JexMessageDigest.
package jex.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash of a file as hex text.
 */
public class JexMessageDigest {

	public enum Algorithm {
		MD5
	}

	public static String getHashString(Algorithm algorithm, File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm.name());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buff = new byte[8192];
			int nRead;
			while ((nRead = in.read(buff)) != -1) {
				digest.update(buff, 0, nRead);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

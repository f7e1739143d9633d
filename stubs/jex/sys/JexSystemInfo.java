// Stand-in for the JEX framework class JexSystemInfo.
package jex.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts of this machine.
 */
public class JexSystemInfo {

	private static final JexSystemInfo _local = new JexSystemInfo();

	public static JexSystemInfo getLocalJexSystemInfo() {
		return _local;
	}

	public String getSystemName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}

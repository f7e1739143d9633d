// Stand-in for the JEX framework class JexHostInfo.
package jex.resource.net.socket;

/**
 * A host and port, read from "host:port[,host:port]".
 */
public class JexHostInfo {

	private final String _strHostIP;
	private final int _nHostPort;

	public JexHostInfo(String hostIP, int hostPort) {
		_strHostIP = hostIP;
		_nHostPort = hostPort;
	}

	public static JexHostInfo[] toJexHostInfo(String hosts) {
		String[] items = hosts.split(",");
		JexHostInfo[] result = new JexHostInfo[items.length];
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			int nIndex = item.lastIndexOf(':');
			result[i] = new JexHostInfo(item.substring(0, nIndex), Integer.parseInt(item.substring(nIndex + 1).trim()));
		}
		return result;
	}

	public String getHostIP() {
		return _strHostIP;
	}

	public int getHostPort() {
		return _nHostPort;
	}
}

/*
 * Singleton registry of JexAgentServerConnection objects keyed by id, which the socket adapter's
 * read uses to hand a reply with IO type "O" to the connection waiting for it.
 */
package jex.agent.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JexAgentSocketDataPool {
	private static JexAgentSocketDataPool _instance = new JexAgentSocketDataPool();
	private Map<String, JexAgentServerConnection> _pool = new ConcurrentHashMap<String, JexAgentServerConnection>();

	protected static JexAgentSocketDataPool getInstance() {
		return _instance;
	}

	private JexAgentSocketDataPool() {

	}

	/**
	 * 데이터를 등록한다.
	 * @param id
	 * @param asyncSocket
	 */
	protected void register(String id, JexAgentServerConnection asyncSocket) {
		_pool.put(id, asyncSocket);
	}

	protected JexAgentServerConnection unregister(String id) {
		// Removing on lookup means each id is delivered at most once.
		return _pool.remove(id);
	}

	protected JexAgentServerConnection get(String id) {
		return _pool.get(id);
	}

	public void clear() {
		_pool.clear();
	}

	@Override
	public String toString() {
		return _pool.toString();
	}
}

// Stand-in for the JEX framework class JexServerSocket.
package jex.resource.net.socket.nio.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.resource.net.socket.nio.server.listener.JexServerNIOSocketAdapter;

/**
 * A plain TCP server socket. A thread that is not a daemon
 * accepts the connections; each connection gets a thread of its own, which hands it to the adapter's accept(),
 * then, each time data arrives, to read() with the channel in blocking mode and out of any Selector, until it closes.
 */
public class JexServerSocket {

	private static final long SELECT_TIMEOUT = 200L;

	private final InetSocketAddress _address;
	private final int _nBacklog;
	private JexServerNIOSocketAdapter _adapter = null;
	private volatile ServerSocketChannel _server = null;

	private JexServerSocket(String ip, int port, int backlog) {
		_address = new InetSocketAddress(ip, port);
		_nBacklog = backlog;
	}

	public static JexServerSocket createPlainServerSocket(String ip, int port, int backlog) {
		return new JexServerSocket(ip, port, backlog);
	}

	public void setEventAdapter(JexServerNIOSocketAdapter adapter) {
		_adapter = adapter;
	}

	public void bind() throws IOException {
		_server = ServerSocketChannel.open();
		_server.socket().setReuseAddress(true);
		_server.bind(_address, _nBacklog);
		new Thread(this::acceptLoop, "JexServerSocket-" + _address.getPort()).start();
	}

	private void acceptLoop() {
		ServerSocketChannel server = _server;
		while (server.isOpen()) {
			try {
				JexNIOChannel channel = new JexNIOChannel(server.accept(), _adapter);
				Thread thread = new Thread(() -> serve(channel), "JexNIOChannel-" + channel);
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(JexNIOChannel channel) {
		try (Selector selector = Selector.open()) {
			_adapter.accept(channel);
			SocketChannel socket = channel.getSocketChannel();
			while (channel.isOpen()) {
				socket.configureBlocking(false);
				SelectionKey key = socket.register(selector, SelectionKey.OP_READ);
				int nReady = selector.select(SELECT_TIMEOUT);
				key.cancel();
				selector.selectNow();
				if (nReady > 0 && channel.isOpen()) {
					socket.configureBlocking(true);
					_adapter.read(channel);
				}
			}
		} catch (Throwable t) {
			// the peer closed or the read failed: the channel is closed below
		} finally {
			channel.close();
		}
	}

	public void close() throws IOException {
		if (_server != null) {
			_server.close();
		}
	}

	@Override
	public String toString() {
		return "JexServerSocket[" + _address + "]";
	}
}

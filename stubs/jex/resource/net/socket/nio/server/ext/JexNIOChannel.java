// Stand-in for the JEX framework class JexNIOChannel.
package jex.resource.net.socket.nio.server.ext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import jex.resource.net.socket.nio.server.listener.JexServerNIOSocketAdapter;

/**
 * One connection of a JexServerSocket, with an object attached.
 * Closing it, from any code, tells the adapter once, at once.
 */
public class JexNIOChannel implements ByteChannel {

	private final SocketChannel _channel;
	private final JexServerNIOSocketAdapter _adapter;
	private final AtomicBoolean _closed = new AtomicBoolean(false);
	private volatile Object _object = null;

	public JexNIOChannel(SocketChannel channel, JexServerNIOSocketAdapter adapter) {
		_channel = channel;
		_adapter = adapter;
	}

	public SocketChannel getSocketChannel() {
		return _channel;
	}

	public Object getObject() {
		return _object;
	}

	public void setObject(Object object) {
		_object = object;
	}

	public int read(ByteBuffer dst) throws IOException {
		return _channel.read(dst);
	}

	public int write(ByteBuffer src) throws IOException {
		return _channel.write(src);
	}

	public boolean isOpen() {
		return !_closed.get() && _channel.isOpen();
	}

	public void close() {
		if (!_closed.compareAndSet(false, true)) {
			return;
		}
		try {
			_channel.close();
		} catch (IOException e) {
		} finally {
			_adapter.close(this);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(_channel);
	}
}

// Stand-in for the JEX framework class JexSocketReader.
package jex.resource.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;

/**
 * The two streams of one connection, over a channel,
 * a socket or a pair of streams.
 */
public class JexSocketReader {

	private Socket _socket = null;
	private ByteChannel _channel = null;
	private InputStream _in = null;
	private OutputStream _out = null;
	private volatile boolean _bClose = false;

	public JexSocketReader(ByteChannel channel) {
		_channel = channel;
		_in = Channels.newInputStream(channel);
		_out = Channels.newOutputStream(channel);
	}

	public JexSocketReader(InputStream in, OutputStream out) {
		_in = in;
		_out = out;
	}

	public JexSocketReader(Socket socket) {
		_socket = socket;
	}

	public InputStream getInputStream() throws IOException {
		if (_in == null) {
			_in = _socket.getInputStream();
		}
		return _in;
	}

	public OutputStream getOutputStream() throws IOException {
		if (_out == null) {
			_out = _socket.getOutputStream();
		}
		return _out;
	}

	public void send(byte[] buff) throws IOException {
		getOutputStream().write(buff);
		getOutputStream().flush();
	}

	public boolean isClose() {
		return _bClose;
	}

	public void close() {
		_bClose = true;
		try {
			if (_socket != null) {
				_socket.close();
			} else if (_channel != null) {
				_channel.close();
			} else {
				_in.close();
				_out.close();
			}
		} catch (IOException e) {
		}
	}
}

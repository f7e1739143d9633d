// Stand-in for the JEX framework class JexServerNIOSocketAdapter.
package jex.resource.net.socket.nio.server.listener;

import java.io.IOException;
import java.nio.channels.ByteChannel;

/**
 * What a JexServerSocket tells of its connections.
 */
public abstract class JexServerNIOSocketAdapter {

	/**
	 * a new connection
	 */
	public abstract void accept(ByteChannel channel) throws IOException;

	/**
	 * data arrived on the connection
	 */
	public abstract void read(ByteChannel channel) throws IOException;

	/**
	 * the connection is closed
	 */
	public abstract void close(ByteChannel channel);
}

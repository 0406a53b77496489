/*
 * Binds a TCP server channel to the given address when built. Each connect then hands out one
 * accepted client, wrapped with the same timeout. close stops the listening.
 */
package plus.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * The listening side of /inet/tcp/localport/host/port. Each connect accepts one client.
 */
final class InetServerSocket implements Connectable
{
	
	private final ServerSocketChannel server;
	private final int timeout;
	
	InetServerSocket(InetSocketAddress address, int tout) throws IOException
	{
		server = ServerSocketChannel.open();
		server.bind(address);
		timeout = tout;
	}
	
	@Override
	public ReadWriteable connect() throws IOException
	{
		// accept blocks until a client arrives, because an opened channel starts in blocking mode.
		return new InetSocket(server.accept(), timeout);
	}
	
	@Override
	public void close() throws IOException
	{
		server.close();
	}
}

/*
 * Adapts a TCP socket to the connection interface. connect returns the object itself, and the
 * socket's own streams are handed out, each fetched once and cached.
 */
package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;

final class InetSocket implements Connectable,ReadWriteable
{
	
	private final Socket socket;
	private final int timeout;
	
	private InputStream reader;
	private OutputStream writer;
	
	InetSocket(Socket sock, int tout)
	{
		socket = sock;
		timeout = tout;
	}
	
	InetSocket(SocketChannel soch, int tout) throws IOException
	{
		// The channel must be in blocking mode before its socket's streams can be used.
		soch.configureBlocking(true);
		
		socket = soch.socket();
		
		timeout = tout;
	}
	
	@Override
	public void close() throws IOException
	{
		if( !socket.isClosed() )
		{
			socket.close();
		}
	}
	
	@Override
	public ReadWriteable connect()
	{
		return this;
	}
	
	@Override
	public InputStream getInputStream() throws IOException
	{
		// The read timeout is reapplied on every call, even when the cached stream is returned.
		socket.setSoTimeout(timeout);
		
		if( reader == null )
		{
			reader = socket.getInputStream();
		}
		
		return reader;
	}
	
	@Override
	public OutputStream getOutputStream() throws IOException
	{
		if( writer == null )
		{
			writer = socket.getOutputStream();
		}
		
		return writer;
	}
}

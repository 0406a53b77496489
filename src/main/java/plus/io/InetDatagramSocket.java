/*
 * Wraps a UDP socket as both ends of a connection. Each getInputStream call blocks for one
 * datagram and returns its bytes as a stream, and the object is itself the output stream, sending
 * each write as one datagram. The sender of the last received packet is remembered, so an
 * unconnected server-side socket replies to it.
 */
package plus.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.locks.ReentrantLock;

final class InetDatagramSocket extends OutputStream implements Connectable,ReadWriteable
{
	
	private static final int DEFAULT_BUFFER_SIZE = 65507;
	
	private final ReentrantLock SYNC = new ReentrantLock();
	
	private final SocketAddress socketAddress;
	private final DatagramSocket socket;
	private final int timeout;
	
	private volatile SocketAddress remoteAddress;
	
	InetDatagramSocket(SocketAddress address, int tout) throws IOException
	{
		socketAddress = address;
		
		// The client socket is connected to the given address with broadcast and address reuse
		// enabled.
		socket = new DatagramSocket();
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.connect(address);
		
		timeout = tout;
	}
	
	InetDatagramSocket(SocketAddress address, int localport, int tout) throws IOException
	{
		socketAddress = address;
		socket = new DatagramSocket(address);
		timeout = tout;
	}
	
	@Override
	public void close()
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
		DatagramPacket packet = new DatagramPacket(new byte[ DEFAULT_BUFFER_SIZE ], DEFAULT_BUFFER_SIZE);
		
		// The timeout is reapplied before every receive. A timeout of 0 waits forever; otherwise
		// receive throws SocketTimeoutException when it expires.
		socket.setSoTimeout(timeout);
		
		SYNC.lock();
		try
		{
			socket.receive(packet);
			
			remoteAddress = packet.getSocketAddress();
		}
		finally
		{
			SYNC.unlock();
		}
		
		return new Treader(packet.getData(), packet.getOffset(), packet.getLength());
	}
	
	@Override
	public OutputStream getOutputStream()
	{
		return this;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		final SocketAddress address;
		
		if( remoteAddress != null && !socket.isConnected() ) // connectionless
		{
			address = remoteAddress;
		}
		else
		{
			address = socketAddress;
		}
		
		socket.send(new DatagramPacket(b, off, len, address));
	}
	
	@Override
	public void write(int b) throws IOException
	{
		// write(int) sends a datagram holding that one byte.
		final byte[] minibuf = new byte[]{ (byte)b };
		
		write(minibuf, 0, 1);
	}
	
	private final class Treader extends ByteArrayInputStream
	{
		Treader(byte[] buffer, int offset, int length)
		{
			super(buffer, offset, length);
		}
		
		@Override
		public void close()
		{
			// Closing a returned packet stream closes the whole socket, which also ends later
			// receives and sends.
			InetDatagramSocket.this.close();
		}
	}
}

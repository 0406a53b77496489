/*
 * Turns a slash-separated network name into a TCP or UDP endpoint. open splits the name and reads
 * the protocol, local port, host, remote port and an optional timeout in seconds. It builds a
 * client when the local port is 0 and a server otherwise.
 */
package plus.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

final class InetHelper 
{
	
	private static final int MILLISECOND = 1000;
	private static final Object[][] INET_PORTNUMBER = {
		{ "echo", 7},// Echo
		{ "discard", 9},// Discard
		{ "daytime", 13 },// Daytime
		{ "chargen", 19 },// Chargen
		{ "http", 80 },// HTTP
	};
	
	private static final Pattern RX_INET_SPLIT = Pattern.compile("[/]");
	private static final Pattern RX_NUMBER = Pattern.compile("^[0-9.]+$");
	private static final Pattern RX_PORT_NUMBER = Pattern.compile("^[0-9]+$");
	
	private InetHelper()
	{
	}
	
	private static InetSocketAddress getAddress(final String host, final int localPort, final int remotePort) throws UnknownHostException
	{
		// An empty host or 0 means no host. A client then targets the local host, and a server
		// binds its local port on every interface.
		boolean hasHost = !host.isEmpty() && !"0".equals(host);
		
		if( localPort == 0 )
		{
			// Socket
			return hasHost
			     ? new InetSocketAddress(host, remotePort)
			     : new InetSocketAddress(InetAddress.getLocalHost(), remotePort)
			     ;
		}
		else
		{
			// ServerSocket
			return hasHost
			     ? new InetSocketAddress(host, localPort)
			     : new InetSocketAddress(localPort)
			     ;
		}
	}

	/**
	 * Digits are parsed directly, and names are matched case-insensitively against
	 * INET_PORTNUMBER, so HTTP gives 80. Anything else gives 0, which open treats as no local
	 * port.
	 */
	private static int getPort(final String port)
	{
		if( RX_PORT_NUMBER.matcher(port).matches() )
		{
			return Integer.parseInt(port);
		}
		else
		{
			for( Object[] o : INET_PORTNUMBER )
			{
				if( port.equalsIgnoreCase((String)o[0]) )
				{
					return ((Integer)o[1]).intValue();
				}
			}
		}
		
		return 0;
	}
	
	static Connectable open(final String inet) throws IOException
	{
		if( inet != null )
		{
			final String[] parts = RX_INET_SPLIT.split(inet);
			
			// For /inet/tcp/0/localhost/80, the split has an empty first part and parts[1] is
			// inet, so fields start at index 2. The four required fields then end at index 5. A
			// name whose second part is not inet starts its fields at index 4.
			final int p = parts[1].startsWith("inet") ? 2 : 4;
			
			if( p+3 < parts.length )
			{
				int p1=p;
				
				String protocol = parts[p1++];
				int localPort = getPort(parts[p1++]);
				
				String host = parts[p1++];
				int remotePort = getPort(parts[p1++]);
				
				// A sixth field such as 1.5 becomes 1500 ms; a missing or non-numeric one gives 0.
				int timeout = p1 < parts.length && RX_NUMBER.matcher(parts[p1]).matches()
				            ? (int)(Double.parseDouble(parts[p1]) * MILLISECOND)
				            : 0
				            ;
				
				final InetSocketAddress addr = getAddress(host, localPort, remotePort);
				
				if( "tcp".equals(protocol) ) // STREAM
				{
					if( localPort == 0 )
					{
					    // client
					    
						Socket soc = new Socket(addr.getAddress(), remotePort);
						
						return new InetSocket(soc, timeout);
					}
					else
					{
					    // server
					    
						return new InetServerSocket(addr, timeout);
					}
				}
				else
				if( "udp".equals(protocol) ) // DATAGRAM
				{
					if( localPort == 0 )
					{
						// client
					    
				    	return new InetDatagramSocket(addr, timeout);
					}
					else
					{
	            		// server
	            		
						return new InetDatagramSocket(addr, localPort, timeout);
					}
				}
			}
		}
		
		// Null names, too few fields, and protocols other than tcp and udp all end here.
		throw new FileNotFoundException(inet);
	}
}

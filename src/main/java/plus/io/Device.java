package plus.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;

import javax.net.ssl.HttpsURLConnection;

public final class Device 
{
	private static final String PREFIX_HTTPS_URL = "https:";
	private static final String PREFIX_HTTP_URL = "http:";
	
	private Device()
	{
	}
	
	static String getCharset(String file, char... mode)
	{
		final String charset = 
			file.contains("://") &&
			file.indexOf('#') >= 0
			? file.replaceFirst("^.*#", "")
			: ""
			; 
		
		if( charset.isEmpty() )
		{
			return mode.length > 0
				? IoConstants.CHARSET_DEFAULT_NAME
				: IoConstants.CHARSET_UTF8_NAME
				;
		}
		else
		{
			return charset;
		}
	}
	
	private static String getPath(String file)
	{
		/*
		Path
		  Full path of Linux : /aaa/bbb/ccc ...
		  Full path of Win   : C:\aaa\bbb ... 
		  Relative path      : ./aaa, ../bbb/ccc ...
		  File url           : file:///aaa/bbb ... (the path after file:// is absolute)
		 */
		
		return file.contains("://")
			? file.replaceAll("^(file://)|(#[-\\w]+)$", "")
			: file
			;
	}
	
	public static Reader openInput(String file) throws IOException 
	{
		Reader reader = null;
		
		if( "/dev/stdin".equals(file) || "-".equals(file) ) 
		{
			reader = new TextReader(System.in);
		}
		else
		if( "/dev/null".equals(file) )
		{
			reader = new TextReader(NullInputStream.THIS);
		}
		else
		if( file.startsWith(PREFIX_HTTP_URL) )
		{
			// Names starting with https: skip this branch because their fifth character is s, not
			// a colon.
			URL url = new URL(file);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			// A non-200 status is only reported on standard error; reading still goes on through
			// getInputStream.
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				System.err.println("HTTP responseCode: "+responseCode);
			}
			
			InputStream in = conn.getInputStream();
			
			reader = new InputStreamReader(in, getCharset(file));
		}
		else
		if( file.startsWith(PREFIX_HTTPS_URL) )
		{
			URL url = new URL(file);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			if(responseCode != HttpsURLConnection.HTTP_OK)
			{
				System.err.println("HTTPS responseCode: "+responseCode);
			}
			
			InputStream in = conn.getInputStream();
			
			reader = new InputStreamReader(in, getCharset(file));
		}
		else
		{
			// file: URI
			final String path = getPath(file);
			
			if( !new File(path).exists() )
			{
				throw new FileNotFoundException("'"+path+"'");
			}
			
			InputStream in = new FileInputStream(path);
			reader = new InputStreamReader(in, getCharset(file, 'r'));
		}
		
		return reader;
	}
	
	public static Writer openOutput(String rid, String file) throws IOException 
	{
		Writer writer = null;
		
		if( "/dev/stdout".equals(file) || "-".equals(file) )
		{
			writer = new PrintWriter(System.out);
		}
		else
		if( "/dev/stderr".equals(file) )
		{
			writer = new PrintWriter(System.err);
		}
		else
		if( "/dev/null".equals(file) )
		{
			writer = new OutputStreamWriter(NullOutputStream.THIS);
		}
		else
		{
			final String path = getPath(file);
			final FileOutputStream out = openOutputStreamImpl(rid, path);
			
			writer = Channels.newWriter(out.getChannel(), getCharset(file, 'w'));
		}
		
		return writer;
	}
	
	private static FileOutputStream openOutputStreamImpl(final String rid, final String file) throws IOException 
	{
		// Missing parent directories are created first, and failing to create them raises an
		// IOException.
		final File dir = new File(file).getParentFile();
		
		if( dir != null && !dir.exists() )
		{
			if( !dir.mkdirs() )
			{
				throw new IOException("mkdirs: "+dir);
			}
		}
		
		// Any operator other than >, such as >>, opens the file read-write, seeks to its end and
		// writes through the same descriptor, so existing content is kept. If seeking fails, the
		// file is closed before the error is rethrown.
		if( ">".equals(rid) )
		{
			return new FileOutputStream(file);
		}
		else
		{
			RandomAccessFile rao = new RandomAccessFile(file,"rw");
			
			try 
			{
				rao.seek(rao.length());
				
				return new FileOutputStream(rao.getFD());
			} 
			catch(IOException e) 
			{
				try 
				{
					rao.close();
				} 
				catch(IOException e1) 
				{
				}
				
				throw e;
			}
		}
	}
}

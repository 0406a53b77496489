package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open connection with both directions.
 */
interface ReadWriteable extends Closeable
{
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;
}

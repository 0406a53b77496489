package plus.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Something that yields an open connection, and is closed when it is no longer wanted.
 */
interface Connectable extends Closeable
{
	ReadWriteable connect() throws IOException;
}

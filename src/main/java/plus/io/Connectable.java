package plus.io;

import java.io.IOException;

/**
 * Something that yields an open connection.
 */
interface Connectable
{
	ReadWriteable connect() throws IOException;
}

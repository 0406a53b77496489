package plus.io;

import java.io.InputStream;

/**
 * /dev/null for reading: always at its end.
 */
final class NullInputStream extends InputStream
{
	static final NullInputStream THIS = new NullInputStream();
	
	@Override
	public int read()
	{
		return -1;
	}
}

package plus.io;

import java.io.OutputStream;

/**
 * /dev/null for writing: everything is dropped.
 */
final class NullOutputStream extends OutputStream
{
	static final NullOutputStream THIS = new NullOutputStream();
	
	@Override
	public void write(int b)
	{
	}
	
	@Override
	public void write(byte[] b, int off, int len)
	{
	}
}

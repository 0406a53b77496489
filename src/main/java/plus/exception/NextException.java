package plus.exception;

/**
 * Unchecked signal for next. It carries no state, so one shared instance is thrown.
 */
public final class NextException extends RuntimeException
{
	public static final NextException THIS = new NextException();
	
	private NextException()
	{
		super(null, null, false, false);
	}
}

package plus.exception;

/**
 * Unchecked signal for continue. It carries no state, so one shared instance is thrown.
 */
public final class ContinueException extends RuntimeException
{
	public static final ContinueException THIS = new ContinueException();
	
	private ContinueException()
	{
		super(null, null, false, false);
	}
}

package plus.exception;

/**
 * Unchecked signal for break. It carries no state, so one shared instance is thrown.
 */
public final class BreakException extends RuntimeException
{
	public static final BreakException THIS = new BreakException();
	
	private BreakException()
	{
		super(null, null, false, false);
	}
}

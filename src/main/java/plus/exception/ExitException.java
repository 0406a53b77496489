package plus.exception;

import plus.util.NumHelper;

/**
 * Unchecked exception that carries the exit status out of nested evaluation.
 */
public final class ExitException extends RuntimeException
{
	public final Object value;
	
	public ExitException(Object value)
	{
		this.value = value;
	}
	
	public int value()
	{
		return NumHelper.intValue(value);
	}
}

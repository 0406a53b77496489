/*
 * Unchecked exception that carries one value, read through value(), to its catcher.
 */
package plus.exception;

public final class ReturnException extends RuntimeException
{
	private final Object value;
	
	public ReturnException(Object value)
	{
		this.value = value;
	}
	
	public Object value()
	{
		return value;
	}
}

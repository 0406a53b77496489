/*
 * Keeps the last 16 logged root nodes in a ring that all instances share through static fields,
 * for a diagnostic snapshot. The current script line is tracked per instance.
 */
package plus.eval;

import java.util.concurrent.atomic.AtomicInteger;

import plus.lex.Node;

final class Log 
{
	
	private static final int logMax = 16;
	private static final Node.Root[] logBuf = new Node.Root[logMax];
	private static final AtomicInteger pointer = new AtomicInteger();
	
	private transient int lineNumber;
	
	public String snap()
	{
		final StringBuilder sb = new StringBuilder();
		
		sb.append("--------------------------------------------------------------------------------");
		sb.append('\n');
		
		int p = pointer.get();
		
		// Starting at the pointer walks from oldest to newest. After 18 logs the pointer is 2, so
		// slots 2 to 15 and then 0 and 1 are printed.
		for( int i=0; logMax>i; i++ )
		{
			Node.Root x = logBuf[(p+i)%logMax];
			
			if( x != null )
			{
				sb.append('[');
				sb.append(x.linenumber);
				sb.append("]\t");
				sb.append(x.getClass().getName());
				sb.append(": ");
				sb.append(x);
				sb.append('\n');
			}
		}
		
		return sb.toString();
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(final int x)
	{
		lineNumber = x;
	}

	public void log(final Node.Root node)
	{
		for(;;)
		{
			final int p = pointer.get();
			
			if( pointer.compareAndSet(p, (p+1)%logMax) )
			{
				logBuf[p] = node;
				
				lineNumber = node.linenumber;
				
				return;
			}
		}
	}
}

/*
 * Provides the shared helpers for reading and writing script variables. Each accessor first asks
 * BuiltInVar for the name and falls back to the _VARIABLES store only when no built-in exists. It
 * also evaluates argument lists, normalising numbers, and builds index keys from them.
 */
package plus.eval;

import plus.BiIO;
import plus.concurrent.AtomicNumber;
import plus.lex.Parser;
import plus.runtime.BuiltInVar;
import plus.util.NumHelper;

public abstract class EvalVar extends BiIO
{
	
	static final String NIL_VAR = "";
	static final int NORMAL_RETURN = 0;
	static final int ZERO = 0;
	static final Object[] EMPTY_ARRAY = new Object[0];
	static final Log logging = new Log();
	
	boolean isGlobalDef;
	
	Parser.SyntaxTree sTree;
	
	static int scriptLineNumber()
	{
		return logging.getLineNumber();
	}
	
	static Object _getValue(String name, Object index)
	{
		BuiltInVar x = BuiltInVar.forName(name);
		
		if( exists(x) )
		{
			return x.getAt(index);
		}
		else
		{
			return _VARIABLES._getAt(name, index);
		}
	}
	
	/**
	 * For a built-in, an unindexed write goes through calculate with the operator, while an
	 * indexed write stores val directly and ignores op.
	 */
	static Object _putValue(String name, Object index, String op, Object val)
	{
		BuiltInVar x = BuiltInVar.forName(name);
		
		if( exists(x) )
		{
			if( isNil(index) )
			{
				return x.calculate(op, val);
			}
			else
			{
				x.putAt(index, val);
				return val;
			}
		}
		else
		{
			return _VARIABLES._putAt(op, name, index, val);
		}
	}
	
	static Object _getRefValue(String id, Object index)
	{
		final BuiltInVar x = BuiltInVar.forName(id);
		
		if( exists(x) )
		{
			return x.getAt(index);
		}
		else
		{
			return _VARIABLES._getRefVar(id, index);
		}
	}
	
	static Object _putRefValue(String id, Object index, Object value)
	{
		final BuiltInVar x = BuiltInVar.forName(id);
		
		if( exists(x) )
		{
			x.putAt(index, value);
			return value;
		}
		else
		{
			return _VARIABLES._putRefVar(id, index, value);
		}
	}
	
	/**
	 * Numbers get a new AtomicNumber wrapper; any other value is returned as the same object.
	 */
	public static Object _cloneAtom(Object e)
	{
		if( e instanceof Number )
		{
			return new AtomicNumber((Number)e);
		}
		else
		{
			return e;
		}
	}
	
	static Object _strip(Object e)
	{
		if( e instanceof Number )
		{
			return NumHelper.normalise((Number)e);
		}
		
		return e;
	}
	
	Object[] evalArgs(final Object[] exprs)
	{
		final Object[] arr = new Object[exprs.length];
		
		// Arguments are evaluated from last to first, so their side effects run in reverse order.
		for( int i = exprs.length; --i >= 0; )
		{
			arr[i] = _strip(eval(exprs[i]));
		}
		
		return arr;
	}
	
	String mkIndex(final Object[] exprs)
	{
		return isNil(exprs) ? null : _index(evalArgs(exprs));
	}
	
	abstract Object eval(Object expr);
}

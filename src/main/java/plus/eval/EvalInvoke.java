/*
 * Evaluates call nodes. invoke dispatches on the node id to a membership test, a function value, a
 * reflective call or a constructor. Each branch first reduces the call target through
 * getClassInfo, which looks it up or evaluates it and runs string results through applyImport. The
 * Tuple2 it returns carries the target and the isXX flag that invokeImpl uses to choose between
 * calling an object and resolving a class by name.
 */
package plus.eval;

import plus.concurrent.AtomicInterface;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.lex.Term;
import plus.reflect.Listener;
import plus.reflect.Reflection;

abstract class EvalInvoke extends EvalFunc
{
	
	/**
	 * Only a String that passes the nil check is resolved. User imports are searched before
	 * preImport, and the first entry ending in a dot plus the name wins. The dot keeps Math from
	 * matching an entry such as a.b.FastMath.
	 */
	Object applyImport(Object obj)
	{
		if( !(obj instanceof String) || isNil(obj) )
		{
			return obj;
		}
		
		final String claz = "."+obj;
		
		for( String path : sTree.userImport )
		{
			if( path.endsWith(claz) )
			{
				return path;
			}
		}
		
		for( String path : sTree.preImport )
		{
			if( path.endsWith(claz) )
			{
				return path;
			}
		}
		
		return obj;
	}
	
	Object invoke(final Node.Invoke e)
	{
		// Arguments are evaluated once, before the target, and every branch uses them.
		final Object [] args = evalArgs(e.args);
		
		if( Keyword.SymHAS == e.id )
		{
			Tuple2 rr = getClassInfo(e.obj);
			
			return _has(rr.obj, e.name, args);
		}
		else
		if( Keyword.SyyFVal == e.id || Keyword.SyyFValFuture == e.id )
		{
			Tuple2 rr = getClassInfo(e.obj);
			
			Object x;
			
			// Only targets that come from variables or evaluated expressions are bound into the
			// function value; literals leave it null.
			if( rr.isXX )
			{
				x = rr.obj;
			}
			else
			{
				x = null;
			}
			
			return Keyword.SyyFVal == e.id
			     ? new Function(x, e.name, args)
			     : new ConcurrentFunction(x, e.name, args) ;
		}
		else
		if( Keyword.SymINVOKE == e.id )
		{
			return invokeImpl(e, args);
		}
		else
		if( Keyword.SyyNEW == e.id )
		{
			final Tuple2 rr = getClassInfo(e.obj);
			
			return Reflection.newInstance(rr.obj.toString(), args);
		}
		else
		{
			throw new IllegalStateException("unmatch: "+e);
		}
	}
	
	private Object invokeImpl(Node.Invoke e, Object[] args)
	{
		final Tuple2 rr = getClassInfo(e.obj);
		
		String name = e.name;
		Object rs = null;
		
		boolean hasNext = true;
		
		while( hasNext )
		{
			String strObj = rr.obj.toString();
			
			if( rr.isXX )
			{
				// A Listener called as apply gets the shared EMPTY_ARRAY when there are no
				// arguments.
				if( rr.obj instanceof Listener && "apply".equals(name) )
				{
					rs = ((Listener)rr.obj).apply(args.length==0 ? EMPTY_ARRAY : args);
				}
				else
				{
					rs = _invoke(rr.obj, name, args);
				}
				
				hasNext = false;
			}
			else
			if( _has(strObj) )
			{
				Class<?> clazz = classForName(strObj);
				
				rs = _invoke(clazz, name, args);
				
				hasNext = false;
			}
			else
			{
				// If the text is neither an object nor accepted by _has, the part after the last
				// dot becomes the method name and the rest becomes the new target, then the loop
				// retries. For example, java.lang.Math.abs becomes target java.lang.Math with name
				// abs.
				final int ix = strObj.lastIndexOf('.');
				
				if( ix >= 0 )
				{
					rr.obj = strObj.substring(0, ix);
					name = strObj.substring(ix + 1);
				}
				else
				{
					Object clazz = _getValue(strObj, null);
					
					// A dotless name is invoked on the variable behind it, or as a plain string
					// when there is none.
					if( isNil(clazz) ) //like java.lang.Math.abs(-1)
					{
						clazz = strObj;
					}
					
					rs = _invoke(clazz, name, args);
					
					hasNext = false;
				}
			}
		}
		
		return rs;
	}
	
	private Tuple2 getClassInfo(Object e)
	{
		if( e instanceof AtomicInterface )
		{
			return new Tuple2(e, false);
		}
		else
		if( e instanceof Term.YyValue )
		{
			final Term.YyValue x = (Term.YyValue)e;
			
			Object obj = applyImport(x.value);
			
			return new Tuple2(obj, false);
		}
		else
		if( e instanceof Node.YyVariable )
		{
			final Node.YyVariable x = (Node.YyVariable)e;
			
			Object obj = applyImport(_getValue(x.name, mkIndex(x.index)));
			
			return new Tuple2(obj, true);
		}
		else
		{
			final Object obj = applyImport(eval(e));
			
			return new Tuple2(obj, true);
		}
	}
	
	static class Tuple2
	{
		Object obj;
		
		final boolean isXX;
		
		Tuple2(Object obj, boolean isXX)
		{
			this.obj = obj;
			this.isXX = isXX;
		}
	}
}

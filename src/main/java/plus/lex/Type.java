/*
 * Static helpers for type inference that unwrap single-element lists, present a value as an array,
 * and work out a node's type flags from its class, asking Symbols for the types of variables and
 * named calls.
 */
package plus.lex;

import plus.util.Debug;

/**
 * 型推論関連ヘルパ.
 */
final class Type {
	private Type() {
	}

	static Object unWrapList(final Object o) {
		// Peels nested single-element wrappers, so [[x]] gives x; arrays and lists of any other
		// length are returned unchanged.
		Object p = o;
		for (;;) {
			if (p instanceof Object[] && 1 == ((Object[])p).length) {
				p = ((Object[])p)[0];
				continue;
			}
			if (p instanceof LexArray && 1 == ((LexArray)p).size()) {
				p = ((LexArray)p).get(0);
				continue;
			}
			return p;
		}
	}

	public static Object[] castWrapArray(final Object v) {
		// After unwrapping, a LexArray is converted with toArray, an Object[] is returned as is,
		// and any other value, null included, is wrapped in a one-element array.
		final Object o = unWrapList(v);
		if (o instanceof LexArray) {
			return ((LexArray)o).toArray();
		}
		if (o instanceof Object[]) {
			return (Object[])o;
		}
		return new Object[]{ o };
	}

	/**
	 * Empty arrays, YyNop, String and null give T00VOID. A multi-element array takes the type of its
	 * first element. A ?: expression ORs the types of both branches. Any other object prints its
	 * class and throws.
	 */
	public static int getNodeType(final Object o) {
		Object that = o;
	    for (;;) {
			// Empty arrays are handled first because the later Object[] branch reads element 0.
			if (that instanceof Object[] && ((Object[])that).length == 0) {
				return Flags.T00VOID;
			}
	        if (that instanceof Node.Ass) {
	            return ((Node.Ass)that).nType;
	        }

	        if (that instanceof Node.Call) {
	            final Node.Call call = (Node.Call)that;
	            // A call to a name known to Symbols takes the stored type; otherwise the node's
	            // own type is used.
	            return Symbols.findType(call.name) ? Symbols.getType(call.name) : call.nType;
	        }

	        if (that instanceof Node.Func) {
	            return ((Node.Func)that).nType;
	        }

	        if (that instanceof Node.If && Keyword.SyyQIF == ((Node.If)that).id) {
	            return getNodeType(((Node.If)that).left) | getNodeType(((Node.If)that).right);
	        }

	        if (that instanceof Node.Stmt) {
	            return ((Node.Stmt)that).nType;
	        }

	        if (that instanceof Node.YyCall){
	            return ((Node.YyCall)that).nType;
	        }

	        if (that instanceof Node.YyVariable) {
	            // An undefined variable name throws through Symbols.getType.
	            return Symbols.getType(((Node.YyVariable)that).name);
	        }

	        if (that instanceof Node.YyeValue) {
	            return ((Node.YyeValue)that).nType;
	        }

	        if (that instanceof Term.YyValue) {
	        	return ((Term.YyValue)that).nType;
	        }

			if (that instanceof Object[]) {
				that = ((Object[])that)[0];
				continue;
			}

	        if (that instanceof Node.YyNop || that instanceof String || null == that) {
	            return Flags.T00VOID;
	        }

	        System.err.println("Type.getNodeType: " + that.getClass() + " " + that);
	        throw new IllegalStateException("unmatch: " + Debug.objectOf(that));
	    }
	}

	static boolean isEmpty(final Object v) {
		// True only when the value unwraps to an empty Object[] or LexArray; a single value, even
		// null, counts as one element.
		return 0 == castWrapArray(v).length;
	}
}

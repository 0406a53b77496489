package plus.lex;

import java.util.ArrayList;
import java.util.Collection;

abstract class PerseHelper extends TypeHelper {
	private static final Node.Arr RECORD_ZERO  = new Node.Arr("$", new Object[]{ Term.NUMBER_ZERO });
	private static final LexRegx rxENDLIST  = new LexRegx("^[<|>;)}\n]");

	static Term.BOXING className(Object e) {
		Term.BOXING x=classNameOrNull(e);
		if (x == null) {
			throw new IllegalStateException("unmatch: want Class Name");
		} else {
			return x;
		}
	}
	/**
	 * Returns null for anything that is neither a literal value nor a variable.
	 */
	static Term.BOXING classNameOrNull(Object e) {
	    if (e instanceof Term.YyValue) {
	        Term.YyValue x=(Term.YyValue) e;
	        return new Term.BOXING(x.value.toString());
	    } else if (e instanceof Node.YyVariable) {
			Node.YyVariable x=(Node.YyVariable) e;
			return new Term.BOXING(x.name);
		} else {
			return null;
		}
	}

	static Object genCompare(final Object e) {
		Object x=Type.unWrapList(e);
		// Only the low 9 bits of the type decide the wrapping, so 0x211 is treated as T02BOOL. T02BOOL
		// stays as is, T08REGX is matched against "$[0]" with "~", and anything else is wrapped in a
		// boolean test.
		switch (Type.getNodeType(e) & Flags.T14X512M) {
		case Flags.T02BOOL: return x;
		case Flags.T08REGX: return new Node.Comp("~", RECORD_ZERO, x);
		default: return new Node.B00l(Node.BOOL_OP, x);
		}
	}

	final Object[] commalist() {
	    Collection<Object> buf=new ArrayList<Object>();
	    // A token that starts with a list terminator yields an empty list without parsing
	    // anything.
	    if ( !rxENDLIST.find(tok)) {
	    	buf.add(expression());
			while (",".equals(tok)) {
				eat(tok);
				buf.add(expression());
			}
	    }
		return buf.toArray();
	}
	/**
	 * Accepts the list with or without surrounding parentheses.
	 */
	final Object[] optparenlist() {
		return "(".equals(tok) ? parenlist() : commalist();
	}
	final Object[] parenlist() {
		eat("(");
		Object[] e = commalist();
		eat(")");
		return e;
	}
	abstract Object expression();
}

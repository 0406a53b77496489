/*
 * Implements the runtime's comparison and truth tests: membership in maps, lists and arrays,
 * relational and identity operators, regex matching, type tests, range-pattern state and
 * truthiness. compareTo picks a numeric or string comparison from its operands and hands the
 * resulting sign to compareToImpl, while "in" is delegated to compareIn.
 */
package plus.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;

final public class Compare {
	private Compare() {}

	static public boolean compareIn(Object array, Object index) {
		if (array instanceof Map) {
			String key = RunHelper.toString(null, index);
			return ((Map)array).containsKey(key);
		}
		// Non-map containers take a numeric index; a negative index or an unsupported container
		// type ends in the IllegalArgumentException below.
		int ix = NumHelper.intValue(index);
		if (ix >= 0) {
			if (array instanceof List) {
				// Here a null element counts as absent, as does an index past the end.
				if (array instanceof CopyOnWriteArrayList)
					return (ix < ((List)array).size() && ((List)array).get(ix) != null) ? true : false;
				// For other lists any in-range index counts, even one holding null.
				return (ix >= ((List)array).size()) ? false : true;
			} else if (array instanceof Object[]) {
				return (ix >= ((Object[])array).length) ? false : true;
			} else if (array instanceof int[]) {
				return (ix >= ((int[])array).length) ? false : true;
			} else if (array instanceof double[]) {
				return (ix >= ((double[])array).length) ? false : true;
			} else if (array instanceof float[]) {
				return (ix >= ((float[])array).length) ? false : true;
			} else if (array instanceof long[]) {
				return (ix >= ((long[])array).length) ? false : true;
			} else if (array instanceof char[]) {
				return (ix >= ((char[])array).length) ? false : true;
			} else if (array instanceof short[]) {
				return (ix >= ((short[])array).length) ? false : true;
			} else if (array instanceof byte[]) {
				return (ix >= ((byte[])array).length) ? false : true;
			} else if (array instanceof boolean[]) {
				return (ix >= ((boolean[])array).length) ? false : true;
			}
		}
		throw new IllegalArgumentException(array.getClass() + " " + array);
	}

	static public boolean compareTo(String op, Object left, Object right) {
		int oplen = op.length();
		// Dispatches on the operator's last character, so "==", "!=", "<=" and ">=" share the '='
		// case and "~" and "!~" share '~'.
		switch (op.charAt(oplen - 1)) {
		  case '=':
			// "===" and "!==" compare identity
			if (3 == oplen)
				return ('!' == op.charAt(0)) == (left == right) ? false : true;
			//fallthrough
		  case '<':
		  case '>':
			// Numbers compare numerically, with null taken as 0 against a number; any other
			// pairing breaks out to the string comparison below.
			if (left instanceof Number) {
				if (right instanceof Number)
					return compareToImpl(op, Double.compare(((Number)left).doubleValue(), ((Number)right).doubleValue()));
				else if (right == null)
					return compareToImpl(op, Double.compare(((Number)left).doubleValue(), 0));
			} else if (left == null && right instanceof Number) {
				return compareToImpl(op, Double.compare(0, ((Number)right).doubleValue()));
			}
		    break;
		  case '~':
			String s1 = RunHelper.toString(null, left);
			String s2 = RunHelper.toString(null, right);
			boolean matches = RegExp.compile(s2).matcher(s1).find();
			return ('!' == op.charAt(0)) == matches ? false : true;
		  default:
			if ("in".equals(op))
				return compareIn(right, left);
			if ("is".equals(op) || "instanceof".equals(op)) {
				Class<?> clazz;
				// A null type matches any non-null left operand.
				if (right == null)
					clazz = Object.class;
				else if (right instanceof Class)
					clazz = (Class<?>)right;
				else
					clazz = right.getClass();
				return clazz.isInstance(left);
			}
			break;
		}
		// The string fallback formats both sides with CONVFMT and ignores case when IGNORECASE is
		// non-zero; an operator with no case in compareToImpl throws there.
		String convfmt = BuiltInVar.CONVFMT.toString();
		String s1 = RunHelper.toString(convfmt, left);
		String s2 = RunHelper.toString(convfmt, right);
		int ignoreCase = BuiltInVar.IGNORECASE.intValue();
		return compareToImpl(op, (0 == ignoreCase) ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2));
	}

	/**
	 * Maps a comparison sign to the result of op by its first character, with the length telling
	 * "<" from "<="; for x 0, "<=" gives true and "<" gives false.
	 */
	static private boolean compareToImpl(String op, int x) {
		switch (op.charAt(0)) {
		  case '=':
			return (x == 0) ? true : false;
		  case '!':
			return (x != 0) ? true : false;
		  case '<':
			return (1 == op.length() ? (x <  0) : (x <= 0)) ? true : false;
		  case '>':
			return (1 == op.length() ? (x > 0) : (x >= 0)) ? true : false;
		}
		throw new IllegalArgumentException(op + " " + x);
	}

	/**
	 * A present id means its range is open; the line that ends it still returns true but removes
	 * it, and a start line opens it unless that same line also ends it.
	 */
	static public boolean compareToPattern(Map<String, Object> patterns, String id, boolean start, boolean end) {
		if (patterns.containsKey(id)) {
			if (end)
				patterns.remove(id);
			return true;
		} else if (start) {
			if (!end)
				patterns.put(id, Boolean.TRUE);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strings other than "true" and "false" are parsed leniently, so "3abc" is true and "abc" is
	 * false; null and other types are false.
	 */
	static public boolean boolValue(Object x) {
		if (x instanceof Boolean)
			return ((Boolean)x).booleanValue();
		else if (x instanceof Number)
			return (0 != ((Number)x).doubleValue()) ? true : false;
		else if ("true".equals(x))
			return true;
		else if ("false".equals(x))
			return false;
		else if (x instanceof CharSequence)
			return (0 != NumHelper.doubleValue(x)) ? true : false;
		else
			return false;
	}
}

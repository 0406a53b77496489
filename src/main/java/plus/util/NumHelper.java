/*
 * Parses and normalises numbers in the runtime's loose style: strings may hold hex, binary, octal
 * or decimal numbers, read either from a leading prefix or only as a whole. Results shrink to
 * Integer, Long or Double as the value allows.
 */
package plus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class NumHelper {
	static private final int TO_BIN = 2;
	static private final int TO_OCT = 8;
	static private final int TO_HEX = 16;

	static private final Integer C_INTEGER0 = 0;
	static private final Integer C_INTEGER1 = 1;

	static private final Pattern RX_DECIMAL_NUMBER = Pattern.compile("^([-+]?(?:\\d+[.]?\\d*|\\d+[.]|[.]\\d+)(?:[eE][-+]?\\d+)?)[dflDFL]?(.*)");
	static private final Pattern RX_HEX_NUMBER = Pattern.compile("^0[Xx]([0-9a-fA-F]+)(.*)");
	static private final Pattern RX_OCT_NUMBER = Pattern.compile("^0([0-7]+)(.*)");
	static private final Pattern RX_BIN_NUMBER = Pattern.compile("^0[Bb]([01]+)(.*)");
	static private final Pattern RX_HAS_NUMBER = Pattern.compile("\\d+");
	static private final Pattern RX_NUMBER = Pattern.compile("^([-+]?\\d*[.]?\\d*(?:[eE][-+]?\\d+)?)$");

	/**
	 * Needs at least one digit and a whole-string decimal form, so "1e5" and "-.5" pass while "."
	 * and "12abc" fail.
	 */
	static public boolean matchNumber(String x) {
		return RX_HAS_NUMBER.matcher(x).find() ? RX_NUMBER.matcher(x).find() : false;
	}

	static public Number parseNumber(CharSequence x) {
		return parseNumberImpl(x, false);
	}

	static public Number parseNumberFull(CharSequence x) {
		return parseNumberImpl(x, true);
	}

	/**
	 * Prefixes are tried as hex, binary, octal, then decimal, so "08" fails octal and parses as
	 * 8.0. Lenient mode keeps the leading number ("12abc" gives 12.0, empty gives 0); full mode
	 * demands nothing after it and returns null otherwise. Hex, binary and octal digits beyond
	 * long range throw NumberFormatException.
	 */
	static private Number parseNumberImpl(CharSequence x, boolean isFull) {
		Matcher m;
		if (x.length() > 0) {
			if ('0' == x.charAt(0)) {
				m = RX_HEX_NUMBER.matcher(x);
				if (m.find() && (!isFull || group(m, 2).isEmpty()))
					return Long.parseLong(group(m, 1), TO_HEX);
				m = RX_BIN_NUMBER.matcher(x);
				if (m.find() && (!isFull || group(m, 2).isEmpty()))
					return Long.parseLong(group(m, 1), TO_BIN);
				m = RX_OCT_NUMBER.matcher(x);
				if (m.find() && (!isFull || group(m, 2).isEmpty()))
					return Long.parseLong(group(m, 1), TO_OCT);
			}
			m = RX_DECIMAL_NUMBER.matcher(x);
			if (m.find() && (!isFull || group(m, 2).isEmpty()))
				return Double.parseDouble(group(m, 1));
		}
		return isFull ? null : C_INTEGER0;
	}

	/**
	 * Null becomes ""; a string passing matchNumber comes back as a normalised number, and
	 * anything else comes back as the string.
	 */
	static public Object toStringNumber(Object value) {
		String x = nullSafeObject2String(value);
		if (matchNumber(x)) {
			try {
				return normalise(Double.parseDouble(x));
			} catch (NumberFormatException e) {
				return x;
			}
		}
		return x;
	}

	static public int intValue(Object x) {
		// Truncates toward zero, so "3.9" gives 3.
		return (int)(doubleValue(x));
	}

	static public double doubleValue(Object x) {
		if (x instanceof Number) {
			return ((Number)x).doubleValue();
		} else {
			return numberValue(x).doubleValue();
		}
	}

	static public Number numberValue(Object x) {
		if (x == null) {
			return C_INTEGER0;
		} else if (x instanceof Boolean) {
			return ((Boolean)x).booleanValue() ? C_INTEGER1 : C_INTEGER0;
		} else if (x instanceof Number) {
			return normalise((Number)x);
		} else {
			Number parsed = parseNumberImpl(x.toString(), false);
			return (parsed == null) ? C_INTEGER0 : normalise(parsed);
		}
	}

	/**
	 * Picks the narrowest exact type: 3.0 gives Integer 3, 5e9 gives Long, and 2.5 stays Double.
	 */
	static public Number normalise(double d) {
		long asLong = (long)d;
		int asInt = (int)d;
		if (0 != d - asLong)
			return d;
		if (0 != asLong - asInt)
			return asLong;
		return asInt;
	}

	static public Number normalise(Number number) {
		return normalise(number.doubleValue());
	}

	static private String nullSafeObject2String(Object o) {
		return o != null ? o.toString() : "";
	}

	static private String group(Matcher matcher, int group) {
		String x = matcher.group(group);
		return x != null ? x : "";
	}
}

/*
 * Literal tokens from the lexer, each keeping its source text (id), a type flag (nType) and a
 * value, with toString giving the text form to print back.
 */
package plus.lex;

import java.util.regex.Pattern;

import plus.util.Escape;

/**
 * 直接値.
 */
public final class Term {
	/**
	 * A shared zero literal, which NUMBER.getType types as T03INT.
	 */
	public static final NUMBER NUMBER_ZERO = new NUMBER("0", Integer.valueOf(0));

	private Term() {}

	/**
	 * 直接値の基底.
	 */
	public static class YyValue {
		public final String id;
		public final int    nType;
		public final Object value;

		/**
		 * Package-private, so values are built only through the nested subclasses.
		 */
		YyValue(final String text, final int type, final Object val) {
			id = text;
			nType = type;
			value = val;
		}
	}

	/**
	 * BOXING.
	 */
	public static class BOXING extends YyValue {
		public BOXING(final String text) {
			// A boxed name keeps its own text as its value and is typed T11ANY.
			super(text, Flags.T11ANY, text);
		}

		@Override
		public final String toString() {
			return id;
		}
	}

	/**
	 * NUMBER.
	 */
	public static class NUMBER extends YyValue {
		private static final Pattern RX_INTEGER_NUMBER = Pattern.compile("^[-+]?\\d+$");

		public NUMBER(final String text, final Number number) {
			// The type comes from the text form and from whether the number fits an int or a long;
			// see getType.
			super(text, getType(text, number), number);
		}

		/**
		 * Example: "12" gives T03INT. "3000000000" loses value as int but not as long, giving T04LONG.
		 * "1.5" and "1e3" fail the pattern and give T06DBL.
		 */
		private static int getType(final String text, final Number number) {
			if (!RX_INTEGER_NUMBER.matcher(text).matches()) {
				return Flags.T06DBL;
			}
			if (0 == number.doubleValue() - number.intValue()) {
				return Flags.T03INT;
			}
			if (0 == number.doubleValue() - number.longValue()) {
				return Flags.T04LONG;
			}
			return Flags.T06DBL;
		}

		public final double doubleValue() {
			return ((Number)value).doubleValue();
		}

		@Override
		public final String toString() {
			return id;
		}
	}

	/**
	 * REGEXP.
	 */
	public static class REGEXP extends YyValue {
		public REGEXP(final String text) {
			// The stored value is the text after Escape.encodeString with the double-quote
			// argument, while toString prints the raw id through nopFilter between slashes.
			super(text, Flags.T08REGX, Escape.encodeString(text, "\""));
		}

		@Override
		public final String toString() {
			return "/" + Escape.nopFilter(id) + "/";
		}
	}

	/**
	 * STRING.
	 */
	public static class STRING extends YyValue {
		public STRING(final String text) {
			super(text, 2, text);
		}

		@Override
		public final String toString() {
			// Prints the id in single quotes after Escape.encodeString with a backslash and
			// single-quote argument.
			return "'" + Escape.encodeString(id, "\\'") + "'";
		}
	}
}

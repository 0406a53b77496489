/*
 * Converts strings between raw and escaped forms: toHexString lists each character with its code,
 * encodeString escapes control characters and chosen quotes for output as a literal, and
 * outputFilter decodes backslash escapes into the characters they name.
 */
package plus.util;

final public class Escape {


	static private final int TO_OCT = 8;
	static private final int TO_HEX = 16;

	static private final int C_HEX_BITWIDTH = 4;
	static private final int C_HEX_STRING_MAXLENGTH = 2;

	static private final int C_OCT_BITWIDTH = 3;
	static private final int C_OCT_STRING_MAXLENGTH = 3;

	static private final int C_UNICODE_STRING_MAXLENGTH = 4;

	static public String toHexString(Object s) {
		if (s != null) {
			StringBuilder sb = new StringBuilder();
			String x = s.toString();
			// For "Ab" the result is "A:41 b:62"; the trailing space is cut below, and an empty
			// string gives "".
			for (int i = 0; i < x.length(); ++i) {
				char c = x.charAt(i);
				sb.append(c);
				sb.append(':');
				sb.append(Integer.toHexString(c).toUpperCase());
				sb.append(' ');
			}
			if (sb.length() > 0)
				sb.setLength(sb.length() - 1);
			return sb.toString();
		} else {
			return "null";
		}
	}

	static public String encodeString(String x, String escape) {
		StringBuilder sb = new StringBuilder();
		// Holds the quote characters absent from escape; a backslash before one of them is
		// dropped, so "\'" becomes "'" unless escape contains the quote.
		StringBuilder ign = new StringBuilder("/'\"");
		for (int i = 0; i < escape.length(); ++i) {
			char c = escape.charAt(i);
			int ix = ign.indexOf(String.valueOf(c));
			if (ix >= 0)
				ign.deleteCharAt(ix);
		}
		String ignore = ign.toString();
		for (int p = 0, pc = x.length(); pc > p;) {
			char c = x.charAt(p++);
			switch (c) {
			  case '/':
			  case '"':
			  case '\'':
				if (escape.indexOf(c) >= 0)
					sb.append('\\');
				sb.append(c);
			    break;
			  case '\\':
				// A backslash that is the last character is kept as it is.
				if (pc == p) {
					sb.append(c);
					break;
				}
				char next = x.charAt(p++);
				if (ignore.indexOf(next) < 0)
					sb.append(c);
				sb.append(next);
				// With a backslash in escape, an escaped backslash is doubled again, so two input
				// backslashes give four.
				if ('\\' == next && escape.indexOf('\\') >= 0) {
					sb.append("\\\\");
				}
			    break;
			  case '\t':
				sb.append("\\t");
			    break;
			  case '\n':
				sb.append("\\n");
			    break;
			  case '\r':
				// A carriage return directly before a newline is dropped, so CRLF encodes as "\n".
				if (pc > p && '\n' == x.charAt(p)) {
				} else {
					sb.append("\\r");
				}
			    break;
			  default:
				sb.append(c);
			    break;
			}
		}
		return sb.toString();
	}

	static public String outputFilter(CharSequence s) {
		int len = s.length();
		StringBuilder sb = new StringBuilder(len + 19);
		int p = 0;
		while (len > p) {
			char c = s.charAt(p++);
			// A backslash that is the last character is copied unchanged.
			if ('\\' == c && len > p) {
				switch (c = s.charAt(p++)) {
				  case 'a':
					c = 07;
				    break;
				  case 'b':
					c = 010;
				    break;
				  case 'e':
					c = 033;
				    break;
				  case 'f':
					c = '\f';
				    break;
				  case 'n':
					c = '\n';
				    break;
				  case 'r':
					c = '\r';
				    break;
				  case 't':
					c = '\t';
				    break;
				  case 'v':
					c = 013;
				    break;
				  case '\\':
				  case '\'':
				  case '"':
				    break;
				  case 'u':
				  case 'U':
					if (len > p) {
						c = (char)0;
						int k;
						for (int i = C_UNICODE_STRING_MAXLENGTH - 1; i >= 0; --i) {
							if (len <= p || (k = Character.digit(s.charAt(p), TO_HEX)) < 0)
								break;
							c = (char)((c << C_HEX_BITWIDTH) | k);
							++p;
						}
					}
				    break;
				  case 'x':
				  case 'X':
					if (len > p) {
						c = (char)0;
						int k;
						for (int i = C_HEX_STRING_MAXLENGTH - 1; i >= 0; --i) {
							if (len <= p || (k = Character.digit(s.charAt(p), TO_HEX)) < 0)
								break;
							c = (char)((c << C_HEX_BITWIDTH) | k);
							++p;
						}
					}
				    break;
				  default:
					int k;
					// Octal escapes take up to three digits, so "\101" gives 'A' and "\1018" gives
					// 'A' then '8'; any other escaped character keeps its backslash.
					if ((k = Character.digit(c, TO_OCT)) >= 0) {
						c = (char)(k);
						// the first octal digit is already consumed
						for (int i = C_OCT_STRING_MAXLENGTH - 2; i >= 0; --i) {
							if (len <= p || (k = Character.digit(s.charAt(p), TO_OCT)) < 0)
								break;
							c = (char)((c << C_OCT_BITWIDTH) | k);
							++p;
						}
						break;
					}
				    sb.append('\\');
				    break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static public String nopFilter(String x) {
		return x;
	}
}

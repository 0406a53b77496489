/*
 * Turns the start of the remaining input, yyText, into one token: each anchored pattern is tried
 * in a fixed order, and the first match is removed with dropMatchToken and returned as an
 * annotation node, number, string, boxed name, operator, keyword, name node, regexp or operator
 * string. Comments are consumed and skipped, and text that no pattern matches throws.
 */
package plus.lex;

import plus.util.Escape;
import plus.util.NumHelper;

/**
 * トークン.
 */
abstract class Token extends Comment {
	/**
	 * A name is a letter or underscore followed by letters, digits, '.' or '$'; rxName also
	 * accepts a backtick-quoted name or a lone '$'.
	 */
	private static final String RXNAMEC = "[A-Za-z_][A-Za-z_0-9.$]*";

	private static final LexRegx	rxName				= new LexRegx("^(`" + RXNAMEC + "`|" + RXNAMEC + "|[$]).*");
	/**
	 * Hex, binary and decimal numbers, including a leading-dot fraction and an optional exponent;
	 * underscores are allowed here and stripped before conversion.
	 */
	private static final LexRegx	rxNumber			= new LexRegx("^((?:0[Xx][0-9A-Fa-f_]+|0[Bb][01_]+|[0-9][0-9_]*[.]?[0-9_]*|[.][0-9_]+)(?:[eE][+-]?[0-9_]+)?).*");
	/**
	 * Backslash escapes are skipped as pairs, so an escaped quote does not end the string.
	 */
	private static final LexRegx	rxString_SingleQuote= new LexRegx("^('[^'\\\\]*(?:\\\\.[^'\\\\]*)*').*");
	private static final LexRegx	rxString_DoubleQuote= new LexRegx("^(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\").*");
	private static final LexRegx	rxComment			= new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");
	private static final LexRegx	rxAnnotation		= new LexRegx("^(@[\\w]+([(].*?[)])?).*");
	/**
	 * Java alternation takes the first alternative that matches, so longer operators such as
	 * ">>>=" are listed before "[<>]=?" and the single-character catch-all.
	 */
	private static final LexRegx	rxTokens			= new LexRegx("^([!]?~|[|]&|[!=]={1,2}|(<<|>{2,3})=?|[<>]=?|&&|[|]{2}|([&|^]|`~)=?|[!?]|[+][+]|--|([-+/%]|[*]{1,2})=?|[.]{1,2}|.).*");

	@Override
	Object nextToken() {
		// The order of the checks matters. Comments come before the operator table, or "//" and
		// "#" would lex as operators. Names come before the regexp check, and the regexp check
		// comes before the operators, so a leading "/" is read as a regexp only when
		// yyEnableANAREG is not positive and the previous token is not an operand.
		if (rxAnnotation.find(yyText)) {
			final String group = rxAnnotation.group(1);
			dropMatchToken(group);
			yyAnnotation.add(group);
			return new Node.Annotation(group);
		}

		if (rxComment.find(yyText)) {
			doComment();
			// A comment that used up the rest of the text yields a newline token; otherwise lexing
			// continues on what is left.
			return yyText.isEmpty() ? "\n" : nextToken();
		}

		if (rxNumber.find(yyText)) {
			final String group = rxNumber.group(1);
			dropMatchToken(group);
			// Separators are removed before typing, so "1_000" becomes "1000" and NUMBER sees
			// integer text.
			final String value = group.replace("_", "");
			return new Term.NUMBER(value, NumHelper.normalise(NumHelper.doubleValue(value)));
		}

		if (rxString_DoubleQuote.find(yyText)) {
			final String group = rxString_DoubleQuote.group(1);
			dropMatchToken(group);
			final String value = group.substring(1, group.length() - 1);
			// Double-quoted contents only pass through nopFilter, while single-quoted contents
			// have double quotes escaped by Escape.encodeString.
			return new Term.STRING(Escape.nopFilter(value));
		}

		if (rxString_SingleQuote.find(yyText)) {
			final String group = rxString_SingleQuote.group(1);
			dropMatchToken(group);
			final String value = group.substring(1, group.length() - 1);
			return new Term.STRING(Escape.encodeString(value, "\""));
		}

		if (rxName.find(yyText)) {
			final String group = rxName.group(1);
			dropMatchToken(group);
			final String value = Operator.changeOperator(group);
			// A name longer than one character containing '.' or '$', such as "a.b", becomes
			// BOXING before the operator and keyword checks; a lone "$" goes on to those checks.
			if (1 < value.length()
			&&  (0 <= value.indexOf('.') || 0 <= value.indexOf('$'))) {
				return new Term.BOXING(value);
			}
			if (Operator.isOperator(value)) {
				return value;
			}
			if (Keyword.contains(value)) {
				return Keyword.apply(value);
			}
			// Any other name is registered in Symbols as untyped under the current definition mode
			// before it is returned as a name node.
			Symbols.createType(value);
			return new Node.NAME(Keyword.SyyNAME, value);
		}

		{
			final String group = LexRegx.isNativeRegexp(yyText);
			// After a value, a name, ")" or "]" a "/" is division.
			final boolean afterOperand = tok instanceof Term.YyValue || tok instanceof Node.NAME || ")".equals(tok) || "]".equals(tok);
			if (0 >= yyEnableANAREG && null != group && !afterOperand) {
				dropMatchToken(group);
				final String value = group.substring(1, group.length() - 1);
				return new Term.REGEXP(Escape.nopFilter(value));
			}
		}

		if (rxTokens.find(yyText)) {
			final String value = rxTokens.group(1);
			dropMatchToken(value);
			return Operator.changeOperator(value);
		}
		throw new IllegalStateException("Lex: " + yyText);
	}
}

/*
 * Writes compiler diagnostics to standard error, each one prefixed with its position as [line], or
 * as [line.column] when the column is not zero.
 */
package plus.lex;

import java.util.Arrays;

abstract class Lex extends Token {

    private static String space(final int n) {
        final char[] ca = new char[n];
        Arrays.fill(ca, ' ');
        return new String(ca);
    }

    /**
     * Shows CR and LF as \r and \n and turns each tab into one space, so a message stays on one
     * line and the caret in dumpLog lines up with one column per character. Null becomes an empty
     * string.
     */
    private static String unescapeM(final Object x) {
        return nullSafeObject2String(x).replace("\r", "\\r").replace(
                "\n", "\\n").replace("\t", " ");
    }

    void dumpLog() {
        System.err.println("------------------------------------------------------------");
        Symbols.dump();
        // The caret is indented by the column plus one.
        System.err.println(yyScriptName + " " + editLinepos() + "\n"
                + unescapeM(yyOline) + "\n"
                + space(yyLexColumn + 1) + '^');
    }

    private String editLinepos() {
        return new StringBuilder().append('[').append(Advance.yyLineNumber())
                .append(yyLexColumn == 0 ? "" : ("." + yyLexColumn)).append(']')
                .toString();
    }

    @Override
    void yyINFOMATION(final Object x) {
        System.err.println(editLinepos() + "\tINFO: " + unescapeM(x));
    }

    void yyOPTIMIZE(final Object x) {
        System.err.println(editLinepos() + "\tOPTIMIZE: " + unescapeM(x));
    }

    void yyWARNING(final Object x) {
        System.err.println(editLinepos() + "\tWARNING: " + unescapeM(x));
    }

    private static String nullSafeObject2String(final Object o) {
        return o != null ? o.toString() : "";
    }
}

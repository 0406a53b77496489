/*
 * Holds two lookups for the lexer: a set of word operators "as", "is" and "in", and a rewrite
 * table that turns "<>" into "!=".
 */
package plus.lex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class Operator {
    public static final String YY_AS = "as";
    public static final String YY_IS = "is";
    public static final String YY_OPIN = "in";

    private static final Map<String, String> CHANGE_OPERATOR = new HashMap<>();
    private static final Collection<String> OPERATORS = new HashSet<>();

    static {
        OPERATORS.add(Operator.YY_AS);
        OPERATORS.add(Operator.YY_IS);
        OPERATORS.add(Operator.YY_OPIN);
        CHANGE_OPERATOR.put("<>", "!=");
    }

    private Operator() {}

    public static String changeOperator(final String s) {
        // Text with no entry comes back unchanged, so "<>" yields "!=" and "<" yields "<".
        String x=CHANGE_OPERATOR .get(s);
        return (x==null)?s:x;
    }

    public static boolean isOperator(final String next) {
        // The test is exact, so only "as", "is" and "in" in that case match.
        return OPERATORS.contains(next);
    }
}

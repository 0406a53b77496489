/*
 * Evaluates a few AWK-style built-ins written inside text as backtick forms such as
 * "`(?:length("abc"))`". Each evaluator takes a Matcher that has already found a match of its
 * pattern. It computes a value from the groups and replaces that form with it. It then resets the
 * matcher on the new text and repeats until no form is left, returning the rewritten text. range
 * instead returns a list of numbers. Arguments are unquoted by stripQuotes, and U+FFFD characters
 * are turned into backticks before use.
 */
package org.quamevia.limited;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.util.Compare;
import plus.util.NumHelper;

public class NanoBuiltInAWK {

    /**
     * Matches any backtick form and captures its body lazily, so two forms on one line are matched
     * separately.
     */
    static final Pattern IS_BUILT_IN_AWK = Pattern.compile("`\\s*[(][?]:(.+?)[)]\\s*`");

    static final Pattern FUN_AWK_length = Pattern.compile(
            "`\\s*[(][?]:\\s*"
                    + "length[(]" + "(.*?)" + "[)]\\s*[)]\\s*`"
    );

    /**
     * Captures one argument; the leading whitespace and the lazy trailing whitespace keep
     * surrounding spaces out of the group when a delimiter follows.
     */
    private static final Pattern FUN_OPT_WORD = Pattern.compile("\\s*(.*?)\\s*?");

    /**
     * Group 1 is the text, group 2 the start digits, and optional group 3 the length digits, which
     * may be empty as in "substr(x,2,)".
     */
    static final Pattern FUN_AWK_substr = Pattern.compile(
            "`\\s*[(][?]:\\s*"
                    + "substr[(]"
                    + FUN_OPT_WORD + "[,]"
                    + "\\s*(\\d+)"
                    + "(?:\\s*[,]\\s*(\\d*))?"
                    + "\\s*[)]\\s*[)]\\s*`"
    );

    static final Pattern FUN_AWK_match = Pattern.compile(
            "`\\s*[(][?]:\\s*"
                    + "match[(]"
                    + FUN_OPT_WORD + "[,]"
                    + FUN_OPT_WORD
                    + "[)]\\s*[)]\\s*`"
    );

    /**
     * Group 1 is an optional "!", group 2 the first operand, group 3 an optional operator of one
     * to three characters from "<>!=", and group 4 the second operand; the surrounding parentheses
     * are optional.
     */
    static final Pattern FUN_AWK_logical = Pattern.compile(
            "`\\s*[(][?]:\\s*"
                    + "(!?)\\s*"
                    + "[(]?"
                    + FUN_OPT_WORD + "(?:([<>!=]{1,3})" + FUN_OPT_WORD + ")?[)]?"
                    + "" + "\\s*[)]\\s*`"
    );

    private static final Pattern FUN_NUM_WORD = Pattern.compile("\\s*(.+?)\\s*?");

    /**
     * Unlike the other forms, the "(?:" prefix is optional here; the start and end arguments are
     * required and the step is optional.
     */
    static final Pattern FUN_RANGE = Pattern.compile("[`][(]?[?]?:?range[(]"
            + FUN_NUM_WORD + "[,]"
            + FUN_NUM_WORD + "(?:[,]" + FUN_NUM_WORD + ")?"
            + "" + "[)][)]?[`]"
    );

    /**
     * Used with matches(), so group 1 is the first character and group 3 the last.
     */
    private static final Pattern STRINGS = Pattern.compile("([\"'`/])(.*?)([\"'`/])");

    /**
     * Absent optional groups come back as null and are treated as "".
     */
    private static String getValue(String submatch) {
        return submatch != null ? submatch : "";
    }

    /**
     * Example: "`(?:length("abc"))`" becomes "3"; the length counts UTF-16 units of the unquoted
     * text.
     */
    static String length(Matcher matcher) {
        String result;
        do {
            String trunking = NanoBuiltInAWK.stripQuotes(matcher.group(1));
            String ordinal = Integer.toString(trunking.length());
            result = matcher.replaceFirst(ordinal);
            matcher.reset(result);
        } while (matcher.find());
        return result;
    }

    static String substr(Matcher matcher) {
        String result;
        do {
            String trunking = NanoBuiltInAWK.stripQuotes(matcher.group(1));
            // start becomes 0-based. For substr("hello",2,3), start is 1 and end is 4, giving
            // "ell". Both ends are kept within the text, as AWK does: substr("hello",0,2) gives "h".
            int start = Integer.parseInt(getValue(matcher.group(2))) - 1;
            // With no length given, the rest of the text from start is kept.
            String endStr = getValue(matcher.group(3));
            int len = trunking.length();
            if (endStr.isEmpty()) {
                trunking = trunking.substring(Math.min(Math.max(start, 0), len));
            } else {
                int end = Math.min(Integer.parseInt(endStr) + start, len);
                start = Math.min(Math.max(start, 0), len);
                // Math.max keeps the range valid when the length is zero, so substr("hello",2,0)
                // gives "". Digit strings too large for an int make parseInt throw
                // NumberFormatException.
                trunking = trunking.substring(start, Math.max(start, end));
            }
            // The text replaces the form literally, even when it holds '$' or a backslash.
            result = matcher.replaceFirst(Matcher.quoteReplacement(trunking));
            matcher.reset(result);
        } while (matcher.find());
        return result;
    }

    static String match(Matcher matcher) {
        String result;
        do {
            String source = NanoBuiltInAWK.stripQuotes(matcher.group(1));
            String toMatch = NanoBuiltInAWK.stripQuotes(matcher.group(2));
            // The second argument is compiled as a Java regex each time, so invalid syntax throws
            // PatternSyntaxException; match("hello","l+") gives 3.
            Matcher match2 = Pattern.compile(toMatch).matcher(source);
            // internal 'match' start from '1' not zero
            int match = !match2.find() ? 0 : 1 + match2.start();
            result = matcher.replaceFirst(Integer.toString(match));
            matcher.reset(result);
        } while (matcher.find());
        return result;
    }

    /**
     * Null becomes "", and strings shorter than two characters are returned as they are. U+FFFD is
     * mapped to a backtick only after unquoting, so it never counts as a quote delimiter.
     */
    private static String stripQuotes(String str) {
        String r1 = NanoBuiltInAWK.getValue(str);
        if (r1.length() >= 2) {
            r1 = NanoBuiltInAWK.stripQuotesImpl(r1);
            r1 = r1.replace("\uFFFD", "`");
        }
        return r1;
    }

    /**
     * Without an operator, the operand's truth value comes from Compare.boolValue. The replacement
     * is 1 when the result holds and no "!" is present, or when it fails and "!" is present. So
     * "`(?:3>2)`" gives "1" and "`(?:!(3>2))`" gives "0".
     */
    static String LogicalComparison(Matcher matcher) {
        String result;
        do {
            boolean bool;
            String not = getValue(matcher.group(1));
            Object val1 = toStringNumber(matcher.group(2));
            String o = getValue(matcher.group(3));
            if (o.isEmpty()) {
                bool = Compare.boolValue(val1);
            } else {
                Object val2 = toStringNumber(matcher.group(4));
                if ("=".equals(o)) {
                    // so long no 'assign
                    o = "==";
                }
                bool = Compare.compareTo(o, val1, val2);
            }
            int end = not.isEmpty() == bool ? 1 : 0;
            result = matcher.replaceFirst(Integer.toString(end));
            matcher.reset(result);
        } while (matcher.find());
        return result;
    }

    /**
     * Maps U+FFFD to a backtick but leaves quotes in place, then hands conversion to NumHelper.
     */
    private static Object toStringNumber(String str) {
        str = getValue(str);
        str = str.replace("\uFFFD", "`");
        return NumHelper.toStringNumber(str);
    }

    /**
     * The sign of the step is ignored, and a step that converts to 0 becomes 1. The step is then
     * negated when start exceeds end. So range(1,5,2) gives 1,3,5 and range(5,1,2) gives 5,3,1.
     */
    static List<Object> range(Matcher matcher) {
        List<Object> list = new ArrayList<>();
        String start = getValue(matcher.group(1)).trim();
        String end = getValue(matcher.group(2)).trim();
        String step = getValue(matcher.group(3)).trim();

        double starD = NumHelper.doubleValue(start);
        double endD = NumHelper.doubleValue(end);
        double stepD = NumHelper.doubleValue(step);
        stepD = Math.abs(stepD);

        if (stepD == 0D) {
            stepD = 1;
        }
        if (starD > endD) {
            stepD = -stepD;
        }
        for (double d = starD;
             starD <= endD && d <= endD
                     || starD >= endD && d >= endD;
             d += stepD) {
            Object o = NumHelper.normalise(d);
            list.add(o);
            // With equal bounds, the descending half of the loop condition stays true as d grows,
            // so this break is the only exit and yields a single value.
            if (starD == endD) {
                break;
            }
        }
        return list;
    }

    /**
     * Removes quotes only when the first and last characters are the same quote character, then
     * unescapes that quote inside. For example, 'it\'s' becomes it's, while mismatched ends leave
     * the string unchanged.
     */
    static String stripQuotesImpl(final String str) {
        Matcher matcher = STRINGS.matcher(str);
        if (matcher.matches()) {
            String q1 = NanoBuiltInAWK.getValue(matcher.group(1));
            String q2 = matcher.group(3);
            if (q1.equals(q2)) {
                String content = NanoBuiltInAWK.getValue(matcher.group(2));
                return content.replace("\\" + q1, q1);
            }
        }
        return str;
    }

}

/*
 * Helper routines for the AWK-style script lines: finding script files through a MainActivity's
 * file caches, slicing arrays by range text, AWK split, number formatting, assignment operators,
 * block indentation and log tailing. The methods are static and independent of each other, sharing
 * only the compiled patterns. formatFloatingPointValue is reused by the list and join helpers so
 * that whole-valued numbers print without a fraction. The caller owns the two StringBuilders given
 * to indent, and they carry indentation state from one line to the next.
 */
package org.quamevia.limited;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.util.NumHelper;

public class NanoUtil {

    /**
     * Method "split"
     */
    private static final String FS = "[ \t]+";

    /**
     * Tries a CRLF pair first, so a Windows line ending counts as one break; otherwise a lone CR
     * or LF matches.
     */
    private static final String NL = "(\r\n)|[\r\n]";

    /**
     * Group 1 is the keyword and, because the first .+ is greedy, group 2 is the text after the
     * last whitespace; for example "if x then" gives "then". Whitespace must follow at least one
     * character after the keyword, or the line does not match.
     */
    private static final Pattern IS_START = Pattern.compile("^(foreach|if|while).+\\s(.+)?$");

    /**
     * Matches on the prefix alone, so any line beginning with "end" or "else" counts.
     */
    private static final Pattern IS_END = Pattern.compile("^(end|else)");

    /**
     * Map sorted in descending key order
     */
    private final Map<String, String> treeMap = new TreeMap<String, String>(new Comparator<String>() {
        // Negates the natural order, so "b" sorts before "a".
        public int compare(String m, String n) {
            return m.compareTo(n) * -1;
        }
    });

    /**
     * Resolves through findPathImpl and returns the match only if it is a regular file; otherwise
     * it throws, naming the path as given.
     */
    static String findPathWithError(MainActivity context, String path) {
        File find = findPathImpl(context, path);
        if (find != null) {
            if (find.isFile()) {
                return find.getPath();
            }
        }
        throw new RuntimeException(new FileNotFoundException(path));
    }

    /**
     * Same lookup as findPathWithError, but with no regular-file match the path is returned
     * unchanged for the caller to use as is.
     */
    static String findPath(MainActivity context, String path) {
        File find = findPathImpl(context, path);
        if (find != null) {
            if (find.isFile()) {
                return find.getPath();
            }
        }
        return path;
    }

    /**
     * Looks up a cached file whose path ends with the given path.
     */
    private static File findPathImpl(MainActivity context, String path) {
        // The cache is searched only for paths with a slash or for names listed in
        // CACHE_BY_NAME_DUP; any other bare name returns null.
        int slash = path.indexOf('/');
        if (context.CACHE_BY_NAME_DUP.containsKey(path) || slash >= 0) {
            String suffix;
            if (slash == 0) {
                suffix = path;
            } else {
                // Prefixing "/" keeps matches on whole path segments: "lib/a.awk" matches
                // ".../x/lib/a.awk" but not ".../xlib/a.awk".
                suffix = "/" + path;
            }
            // The first existing entry in CACHE_BY_PATH order wins; entries that no longer exist
            // on disk are logged and skipped.
            for (File x : context.CACHE_BY_PATH) {
                if (x.getPath().endsWith(suffix)) {
                    if (x.exists()) {
                        return x;
                    } else {
                        NanoShell.debug("Cache turbulence: " + x);
                    }
                }
            }
        }
        return null;
    }

    /**
     * array[...] = arr
     *
     * @param arr
     * <array specification>
     * [1 - $NF]
     * [3 - 9]
     * [*]
     * [$NF]
     * [3*2+1]
     * [$i]
     * @return
     */
    static List<Object> apply$IndexToList(Object[] arr, String index) {
        List<Object> list = new ArrayList<Object>();
        int len = arr.length;
        // An empty array gives an empty list without looking at the index text.
        if (len > 0) {
            // All whitespace is removed, so "3 - 9" becomes "3-9"; an empty index or "*" becomes
            // "-", which resolves below to the full range 1..len.
            String source = index.trim().replaceAll("[\\s]+", "");
            if (source.isEmpty() || "*".equals(source)) {
                source = "-";
            }
            boolean hasMinus;
            if (source.indexOf('-') >= 0) {
                hasMinus = true;
            } else {
                hasMinus = false;
            }
            if (!hasMinus) {
                // A single index n becomes "n-n", a one-element range.
                source = source + "-" + source;
            }
            // split drops trailing empty parts, so "3-" yields one part and "-" yields none;
            // copyOf pads to two with nulls, which become 1 and len next. Parts after the second,
            // as in "1-2-3", are ignored.
            String[] ix = Arrays.copyOf(source.split("[-]"), 2);
            if (ix[0] == null || ix[0].isEmpty()) {
                ix[0] = "1";
            }
            if (ix[1] == null || ix[1].isEmpty()) {
                ix[1] = Integer.toString(len);
            }
            final int ix1 = NumHelper.intValue(ix[0]);
            final int ix2 = NumHelper.intValue(ix[1]);
            // Bounds are 1-based and inclusive, and both ends must lie in 1..len; with five
            // elements, "0-3" or "2-6" throws.
            if (ix1 < 1 || ix1 > len || ix2 < 1 || ix2 > len) {
                throw new ArrayIndexOutOfBoundsException("length: " + len + " index: " + index);
            }
            // A reversed range walks backwards: "5-2" on five elements yields elements 5, 4, 3 and
            // 2.
            if (ix1 <= ix2) {
                for (int i = ix1; i <= ix2; i++) {
                    // Numbers come back as strings with a trailing ".0" trimmed, so 3.0 is added
                    // as "3".
                    Object x = NumHelper.toStringNumber(arr[i - 1]);
                    if (x instanceof Number) {
                        x = formatFloatingPointValue(x.toString());
                    }
                    list.add(x);
                }
            } else {
                for (int i = ix1; i >= ix2; i--) {
                    Object x = NumHelper.toStringNumber(arr[i - 1]);
                    if (x instanceof Number) {
                        x = formatFloatingPointValue(x.toString());
                    }
                    list.add(x);
                }
            }
        }
        return list;
    }

    /**
     * Strips a trailing ".0..." from a number string.
     */
    static String formatFloatingPointValue(String source) {
        // For example "3.0" and "3." become "3", while "2.50" and "1.0E5" stay as they are, since
        // only zeros may follow the dot up to the end.
        return source.replaceFirst("[.]0*$", "");
    }

    static List<String> toStringList(List<Object> input) {
        List<String> list = new ArrayList<String>();
        // Every element is trimmed as text, so the string "7.00" also becomes "7".
        for (Object x : input) {
            list.add(formatFloatingPointValue(x.toString()));
        }
        return list;
    }

    /**
     * @param list Array
     * @return a b c
     */
    static String toSpaceSeparatedValue(List<Object> list) {
        StringBuilder sb = new StringBuilder();
        if (!list.isEmpty()) {
            for (Object x : list) {
                sb.append(formatFloatingPointValue(x.toString()));
                sb.append(' ');
            }
            // Drops the last separator; an empty list gives "".
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * AWK's 'split' Builtin
     */
    static List<Object> splitToList(String source) {
        // With the line-break pattern as separator, the text is split into lines.
        return splitToList(source, NL);
    }

    /**
     * AWK's 'split' Builtin
     */
    static List<Object> splitToList(String source, String fs) {
        List<Object> list = new ArrayList<Object>();
        // Only a line break at the very end is dropped.
        String x = source.replaceFirst("(?:" + NL + ")$", "");
        // An empty separator makes each character of the trimmed text one element, so " ab " gives
        // "a" and "b".
        if (fs.isEmpty()) {
            x = x.trim();
            for (int i = 0; i < x.length(); i++) {
                list.add(NumHelper.toStringNumber(Character.toString(x.charAt(i))));
            }
            return list;
        }
        // A single space works like AWK's default field splitting: trim, then split on runs of
        // spaces and tabs, so "  a \t b" gives "a" and "b".
        if (" ".equals(fs)) {
            x = x.trim();
            fs = FS;
        }
        // Any other separator is a Java regex; String.split keeps leading empty fields and drops
        // trailing ones, so ",a,b,," with "," gives "", "a" and "b". Empty text still yields one
        // element.
        for (String w : x.split(fs)) {
            list.add(NumHelper.toStringNumber(w));
        }
        return list;
    }

    /**
     * Returns the indentation for the command line and adjusts the running indentation.
     */
    static String indent(StringBuilder sb, StringBuilder sx, String commandLine) {
        // sx starts as a copy of sb, and each branch below changes both alike except for else, so
        // sx can be returned in place of sb.
        sx.setLength(0);
        sx.append(sb);
        Matcher m = IS_START.matcher(commandLine);
        if (m.find()) {
            String x = sb.toString();
            String cmd = m.group(1);
            // An if opens a block only when its last word is "then"; a one-line if keeps the
            // current level and leaves sb unchanged, while foreach and while always open a block.
            if ("if".equals(cmd)) {
                String then;
                if (m.group(2) == null) {
                    then = "";
                } else {
                    then = m.group(2);
                }
                if (!"then".equals(then)) {
                    return x;
                }
            }
            // Each level is one ideographic space (U+3000); the opening line itself keeps the old
            // level x, and only the lines after it go deeper.
            sb.append('\u3000');
            sx.append('\u3000');
            return x;
        }
        m = IS_END.matcher(commandLine);
        if (m.find()) {
            String cmd = m.group(1);
            // else moves sb out one level and returns it, so the else line prints one level out.
            if ("else".equals(cmd)) {
                return indentDecrement(sb);
            }
            // end drops a level from both builders; for example, with sb at two levels, "end"
            // returns one level and leaves sb at one.
            indentDecrement(sb);
            return indentDecrement(sx);
        }
        // Any other line keeps the current indentation.
        return sb.toString();
    }

    private static String indentDecrement(StringBuilder sb) {
        // The length never goes below zero, so an unmatched end or else leaves an empty
        // indentation.
        sb.setLength(Math.max(0, sb.length() - 1));
        return sb.toString();
    }

    /**
     * Applies an assignment operator such as =, +=, <<= to the target.
     */
    static Object set(Object target, String operator, Object source) {
        // Only the operator's first character picks the operation, so "<<=" is handled as '<' and
        // ">>=" as '>'.
        Object var = NumHelper.toStringNumber(target);
        Object val = NumHelper.toStringNumber(source);
        char op = operator.charAt(0);
        if ('=' == op) {
            // Plain assignment returns the normalised number; an array source is cloned, a shallow
            // copy, so the target does not share the source array.
            if (val instanceof Number) {
                return NumHelper.normalise(((Number) val).doubleValue());
            }
            if (source instanceof Object[]) {
                return ((Object[]) source).clone();
            }
            return val;
        }
        // Compound operators compute only when the target converts to a Number, and a non-numeric
        // source counts as 0, so 5 "+=" "abc" gives 5.
        if (var instanceof Number) {
            try {
                double x = ((Number) var).doubleValue();
                double y;
                if (val instanceof Number) {
                    y = ((Number) val).doubleValue();
                } else {
                    y = 0;
                }
                if ('+' == op) {
                    x += y;
                } else if ('-' == op) {
                    x -= y;
                } else if ('*' == op) {
                    x *= y;
                } else if ('/' == op) {
                    x /= y;
                } else if ('%' == op) {
                    x %= y;
                } else if ('&' == op) {
                    // Bitwise operators truncate both sides to long, and shifts use y as an int,
                    // so 3 "<<=" 2 gives 12.
                    x = ((long) x) & ((long) y);
                } else if ('|' == op) {
                    x = ((long) x) | ((long) y);
                } else if ('^' == op) {
                    x = ((long) x) ^ ((long) y);
                } else if ('<' == op) {
                    x = ((long) x) << ((int) y);
                } else if ('>' == op) {
                    x = ((long) x) >> ((int) y);
                }
                return NumHelper.normalise(x);
            } catch (Throwable e) {
                throw new ArithmeticException(target + " " + operator + " " + source);
            }
        }
        // With a non-numeric target, every compound operator becomes string concatenation, so "ab"
        // "+=" 1 gives "ab1".
        return target.toString() + source;
    }

    /**
     * Returns the last lines of the log, newest first, with HTML entities unescaped.
     */
    static String tail(String log, int tail) {
        StringBuilder sb = new StringBuilder();
        String[] arr = log.split("\n");
        // For example, "a\nb\nc" with tail 2 gives "c\nb\n"; a tail of zero or less gives "", and
        // one larger than the line count gives all lines.
        int top = Math.max(0, arr.length - tail);
        for (int i = arr.length - 1; i >= top; i--) {
            sb.append(arr[i]);
            sb.append('\n');
        }
        // The entities are replaced after joining the lines, in this order.
        return sb.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">");
    }
}

/*
 * Wraps a compiled pattern and keeps the matcher of the last find, so group can read its captures.
 * isNativeRegexp separately measures a /.../ literal at the front of a string.
 */
package plus.lex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正規表現クラス
 */
final class LexRegx {
    /** 正規表現パターンオブジェクト */
    private final Pattern pattern;

    /** マッチャ */
    private Matcher matcher;

    /**
     * コンストラクタ
     *
     * @param regex 正規表現文字列
     */
    LexRegx(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * Returns the leading /.../ literal with both slashes, or null when the string doesn't start
     * with '/', has no closing slash, or closes a parenthesis it never opened outside brackets. A
     * backslash skips the next character, so /a(b)\/c/g gives /a(b)\/c/.
     */
    public static String isNativeRegexp(final String s) {
        int inCharClass = 0;
        int inParen = 0;
        int i = 0;
        char ch;
        // regexp literal
        if ('/' == s.charAt(0)) {
            final int len = s.length() - 1;
            while (len > i) {
                ch = s.charAt(++i);
                switch (ch) {
                case '\\':
                    ++i;
                    break;
                case '[':
                    ++inCharClass;
                    break;
                case ']':
                    if (inCharClass > 0) {
                        --inCharClass;
                    }
                    break;
                case '(':
                    ++inParen;
                    break;
                case ')':
                    // Inside a character class a ')' is a plain character.
                    if (inCharClass <= 0) {
                        if (inParen <= 0) {
                            return null;
                        }
                        --inParen;
                    }
                    break;
                case '/':
                    return s.substring(0, i + 1);
                default:
                    break;
                }
            }
        }
        return null;
    }

    /**
     * マッチング
     *
     * @param s 解析対象文字列
     *
     * @return true:マッチあり false:マッチなし
     */
    public boolean find(Object s) {
        // Any other object gives false and leaves the previous matcher in place.
        if (s instanceof CharSequence) {
            matcher = pattern.matcher((CharSequence) s);
            return matcher.find();
        }
        return false;
    }

    /**
     * マッチ文字列取得
     *
     * @param i groupインデックス
     *
     * @return マッチ文字列
     */
    public String group(int i) {
        // Reads from the matcher of the latest find on text.
        return matcher.group(i);
    }

    @Override
    public String toString() {
        // Shows the pattern until a find has run, then the matcher.
        return matcher == null ? pattern.toString() : matcher.toString();
    }
}

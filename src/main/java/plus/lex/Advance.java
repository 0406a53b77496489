/*
 * Turns source lines into a stream of tokens, one at a time, held in tok. advance pulls whole
 * logical lines through readline. It joins lines that end in a backslash, folds triple-quoted text
 * into one quoted string literal and strips comments through doComment. Subclasses supply
 * nextToken to cut each token from yyText. Between tokens, yyText keeps the rest of the line with
 * a newline appended, so the end of each non-empty line surfaces as a "\n" token. Bracket-depth
 * counters are updated after every token.
 */
package plus.lex;

import plus.util.Escape;

abstract class Advance {

    static final String YYEOL = "\n";  // yyEOL
    private static final LexRegx rxComment = new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");
    /**
     * Tokens after which a line break is allowed: after eat consumes one of these, following
     * newlines are skipped.
     */
    private static final LexRegx rxEat = new LexRegx("^([?,:{}(]|(&&)|(\\|\\|)|do|else)$");
    private static final LexRegx rxLTrim = new LexRegx("^(\\s+).*");
    private static final LexRegx rxNL = new LexRegx("^\n");
    private static final LexRegx rxNlSemi = new LexRegx("^[;\n]");
    /**
     * Collects the text of the triple-quoted literal being read; it is static, so all instances
     * share it.
     */
    private static final StringBuilder buf3str = new StringBuilder();
    /**
     * Static, so the last line number read is shared by all instances and read through
     * yyLineNumber().
     */
    private static int yyLineNumber;
    final LexArray<String> yyAnnotation = new LexArray<>();
    Object tok;
    int yyEnableANAREG;
    boolean yyHasLEFTSPACE;
    private boolean yyHasRIGHTSPACE;
    int yyLexColumn;
    int yyLexNumber;
    /**
     * Depth of "(" plus "[" seen so far, raised and lowered per token; yyPARENc counts only
     * parentheses.
     */
    private int yyPARENa;  // ( [
    int yyPARENc;  // ()
    int yyPARENca;
    int yyPARENg;
    String yyScriptName;
    String yyOline = "";
    String yyText = "";

    public static int yyLineNumber() {
        return yyLineNumber;
    }

    static void yyLineNumber(int x) {
        yyLineNumber = x;
    }

    /**
     * Strips a leading margin of blanks followed by "|" and one trailing newline from a literal
     * line. A line ending in a backslash joins the next line with no newline between them; any
     * other line ends with a newline.
     */
    private static void append3qt(String x) {
        final String xx = x.replaceAll("(^\\s*[|])|(\n$)", "");
        if (xx.endsWith("\\")) {
            buf3str.append(xx, 0, xx.length() - 1);
        } else {
            buf3str.append(xx).append('\n');
        }
    }

    /**
     * Drops the literal's final newline, escapes the text and wraps it in double quotes, so the
     * lexer sees an ordinary string literal.
     */
    private static String finish3qt() {
        final String x = Escape.encodeString(buf3str.toString().replaceFirst("\n$", ""), "\"");
        return "\"" + x + "\"";
    }

    final void advance() {
        if (yyText == null) {
            tok = null;
            return;
        }
        // The left-space flag of the new token is whether whitespace followed the previous one.
        yyHasLEFTSPACE = yyHasRIGHTSPACE;
        do {
            // A new logical line is read once the current text is used up or the last token was
            // the end-of-line marker.
            if (yyText.isEmpty() || "\n".equals(tok)) {
                buf3str.setLength(0);
                tok = null;
                yyText = null;
                boolean hasNext = true;
                boolean has3str = false;
                String w = "", w1 = "";
                while (hasNext) {
                    w = readline();
                    if (w == null) {
                        break;
                    }
                    if (w.contains("\"\"\"")) {
                        // Runs while a literal is open or the line still holds triple quotes, so
                        // several literals on one line and literals spanning lines are all joined.
                        while (has3str || w.contains("\"\"\"")) {
                            final int ix = w.indexOf("\"\"\"");
                            if (ix >= 0) {
                                final String s1 = w.substring(0, ix);
                                final String s2 = w.substring(ix + 3);
                                if (has3str) {
                                    append3qt(s1);
                                    has3str = false;
                                    w = s2;
                                } else {
                                    // A literal already closed on this line joins the kept text.
                                    w1 = (buf3str.length() > 0) ? w1 + finish3qt() + s1 : s1;
                                    int iy = s2.indexOf("\"\"\"");
                                    buf3str.setLength(0);
                                    if (iy < 0) {
                                        append3qt(s2);
                                        has3str = true;
                                        w = "";
                                    } else {
                                        append3qt(s2.substring(0, iy));
                                        w = s2.substring(iy + 3);
                                        has3str = false;
                                    }
                                }
                            } else {
                                append3qt(w);
                                w = "";
                            }
                            // An open literal pulls in the next physical line; end of input here
                            // stops all reading.
                            if (has3str) {
                                if ((w = readline()) == null) {
                                    hasNext = false;
                                    break;
                                }
                            }
                        }
                        // Text kept before the literal, the quoted literal, and anything after its
                        // closing quotes form the line.
                        w = w1 + finish3qt() + (w == null ? "" : w);
                        buf3str.setLength(0);
                        has3str = false;
                    }
                    if (hasNext) {
                        // A trailing backslash continues the line unless the line matches the
                        // comment pattern.
                        if (w.endsWith("\\") && !rxComment.find(w)) {
                            w = w.substring(0, w.length() - 1);
                        } else {
                            hasNext = false;
                        }
                        yyText = yyText == null ? w : yyText + w;
                    }
                }
                yyOline = yyText;
                if (yyText == null) {
                    break;
                }
                yyLineNumber(++yyLexNumber);
                yyLexColumn = 0;
                // Leading whitespace is measured first so yyLexColumn counts it before the text is
                // trimmed.
                if (lTrim() > 0) {
                    yyText = yyText.trim();
                }
                doComment();
                // A line left empty after comment removal gets no newline, so the loop reads the
                // next line instead of yielding a blank-line token.
                if (!yyText.isEmpty()) {
                    yyText += YYEOL;
                }
                continue;
            } else if (YYEOL.equals(yyText)) {
                yyText = "";
                tok = YYEOL;
                yyHasRIGHTSPACE = true;
            } else {
                yyText = yyText.trim();
                // A full-width space (U+3000) removed by this token is reported as information.
                final boolean hasDblsp = yyText.contains("　");
                final String oldText = yyText;
                tok = nextToken();
                if (hasDblsp && !yyText.contains("　")) {
                    yyINFOMATION("全角空白 >>" + oldText + "<<");
                }
                // Whitespace after the token sets the right-space flag; the newline is re-added
                // because trim removed it.
                yyHasRIGHTSPACE = lTrim() > 0;
                yyText += YYEOL;
            }
            // With all three counters starting at zero, yyPARENg follows yyPARENa one token late.
            // Example: after "(" yyPARENa is 1 and yyPARENg 0; on the next token yyPARENg becomes
            // 1.
            yyPARENg += yyPARENa - yyPARENca;
            yyPARENca = yyPARENa;
            // Only one-character tokens can change bracket depth.
            if (1 == tok.toString().length()) {
                if ("[".equals(tok)) {
                    yyPARENa++;
                } else if ("]".equals(tok)) {
                    yyPARENa--;
                } else if ("(".equals(tok)) {
                    yyPARENa++;
                    yyPARENc++;
                } else if (")".equals(tok)) {
                    yyPARENa--;
                    yyPARENc--;
                }
            }
            break;
        } while (true);
    }

    /**
     * Consumes tok only if it equals x; otherwise the error shows the original source line with
     * the expected and actual tokens.
     */
    final void eat(Object x) {
        if (x.equals(tok)) {
            advance();
            if (rxNL.find(tok) && rxEat.find(x)) {
                nl();
            }
        } else {
            throw new IllegalStateException(yyOline + "\nexpect <" + x + "> actual <" + tok + '>');
        }
    }

    void requireLeftBraces() {
        if (!"{".equals(tok)) {
            throw new IllegalStateException("Lex '{' : '" + tok + "'");
        }
    }

    /**
     * Removes leading whitespace from yyText and returns how many characters were dropped, 0 if
     * none.
     */
    final int lTrim() {
        final LexRegx rxLTrim = Advance.rxLTrim;
        if (rxLTrim.find(yyText)) {
            final String leading = rxLTrim.group(1);
            dropMatchToken(leading);
            return leading.length();
        }
        return 0;
    }

    void dropMatchToken(String x) {
        final int i = x.length();
        yyLexColumn += i;
        // Dropping at least the whole remaining length leaves an empty string.
        yyText = yyText.length() <= i ? "" : yyText.substring(i);
    }

    /**
     * rule: nl = &space* (<EOL>/ ";" &space* <EOL>)*;
     */
    final void nl() {
        // Skips any run of newline and ";" tokens.
        while (rxNlSemi.find(tok)) {
            advance();
        }
    }

    /**
     * rule: optSEMI = &space* <EOL>*;
     */
    final void optSEMI() {
        // Skips newline tokens, and also a token made of a literal backslash followed by "n".
        while ("\\n".equals(tok) || rxNL.find(tok)) {
            advance();
        }
    }

    abstract void doComment();

    abstract Object nextToken();

    abstract String readline();

    abstract void yyINFOMATION(Object msg);
}

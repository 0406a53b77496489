package plus.spawn;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a developers hub class.
 */
final
class Helper {

    private static final
    int REGX_GROUP3 = 3;
    
    /**
     * "\r\n" comes before "\r" so a CRLF counts as one break.
     */
    private static final
    String  RX_NEWLINES = "\r\n|\r|\n";

    /**
     * Anchored at the start; anything after the first token is ignored. Double quotes keep
     * backslash escapes as written: "a\"b" gives a\"b.
     */
    private static final 
    Pattern RX_FILENAME = Pattern.compile("^(?:([^'\"\\s]+)|\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|'([^']*)')");

    private static final
    String [] STRING_ONE_ARRAY = { "" };

    private Helper() {}

    /**
    * Returns filename of a text.
    *
    * @param x  an unquoted, double-quoted or single-quoted filename.
    * @return the filename without quotes.
    */
    static 
    String filename(final String x) {
        final Matcher m = RX_FILENAME.matcher(x);

        if (m.find()) {
            final String name =
                ((m.group(1) != null) ? m.group(1)
                                       : ((m.group(2) != null)
                                               ? m.group(2)
                                               : ((m.group(REGX_GROUP3) != null)
                                                             ? m.group(REGX_GROUP3)
                                                             : "")));
            assert (name != null);

            // An empty quoted name such as '' is rejected.
            if (!name.isEmpty()) return name;
        }
        // Also reached when nothing matches, e.g. on leading whitespace or an unclosed quote.
        throw new IllegalArgumentException(m.toString());
    }

  /**
   * Builds a back-quoted command line text.
   *
   * @param start  the command name.
   * @param args  the command arguments.
   * @return a human readable mnemonic of args.
   */
  static
  String mkString(final String start, final Object[] args) {
    final StringBuilder  sb = new StringBuilder("`")
                                   .append(start);

    for (Object m : args) {
      sb.append(' ');

      if (m instanceof Object[]) {
        sb.append(Arrays.toString((Object[])m));
      } else {
        // A null element throws NullPointerException here.
        sb.append(m.toString()
               .replace("\t", "\\t")
               .replace("\r", "\\r")
               .replace("\n", "\\n"));
      }
    }
    return sb.append('`').toString();
  }

  /**
   * Splits the given text into lines.
   *
   * @param x   the text.
   */
  static
  String[] split(final String x) {
    // String.split drops trailing empty parts. "a\n" gives ["a"]; "\n" gives no parts at all.
    final String[] parts = x.split(RX_NEWLINES);

    // Text of only line breaks becomes one empty line. The shared array must not be modified.
    return ((parts.length == 0) ? STRING_ONE_ARRAY : parts);
  }

} // end of class Helper

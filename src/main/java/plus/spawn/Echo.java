package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicReference;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;
import plus.util.Escape;

/**
 * The {@code Echo} is a single $ Echo option colName(s) line.
 *
 * <p>Usage:
 * <pre class="brush:bash">
 *   $ echo [OPTION] [STRING]...
 * </pre></p>
 * <p>
 * <pre class="brush:bash">
 *  -n  do not output the trailing newline
 *  -e  enable interpolation of backslash escape-sequencees
 * </pre>
 * </p>
 * <p>
 * With -e, the following sequences are recognized and interpolated:</p>
 * <p>
 * <pre class="brush:bash">
 *  \\   backslash
 *  \a   alert (BEL)
 *  \b   backspace
 *  \f   form feed
 *  \n   new line
 *  \r   carriage return
 *  \t   horizontal tab
 *  \v   vertical tab
 *  \uFEFF UNICODE
 *  \xFF Hex decimal
 *  \0777 Octal decimal
 *  </pre>
 * </p>
 */
public final
class Echo extends FilterWriter implements UtilInterface {

  private static final
  String  USAGE = "Usage: echo [OPTION]... [STRING]...\n"
                  + "  -n    do not output the trailing newline\n"
                  + "  -e    enable interpolation of some sequences in STRINGs\n"
                  + "      --help      display this help and exit (should be alone)\n"
                  + "\n"
                  + "With -e, the following sequences are recognized and interpolated:\n"
                  + "  \\a alert (BEL)\n"
                  + "  \\b backspace\n"
                  + "  \\f form feed\n"
                  + "  \\n new line\n"
                  + "  \\r carriage return\n"
                  + "  \\t horizontal tab\n"
                  + "  \\v vertical tab\n"
                  + "  \\\\ backslash\n"
                  + "  \\uFEFF UNICODE\n"
                  + "  \\xFF Hex decimal\n"
                  + "  \\0777 Octal decimal";

  private final AtomicReference<String> outputText = new AtomicReference<String>();

  private final boolean  hasNewLine;
  private final boolean  hasDecode;


  /**
   * Constructor for options specification.
   * Leading single-letter options (-n, -e, -E) are taken as flags;
   * the remaining arguments are joined by spaces into the output text.
   *
   * @param args  the arguments given on the command line.
   * @param output  the char destination stream.
   */
  public Echo(final String[] args, final Writer output) {
    super(output);

    StringBuilder flags = new StringBuilder();
    StringBuilder txt = new StringBuilder();
    boolean  isTop = true;

    for (final String arg : args) {
      final char  c = arg.isEmpty() ? ' ' : arg.charAt(0);

      // Flags are recognised only before the first text argument, and only as separate
      // two-character options. So "-n -e a -n" gives flags "ne" and text "a -n", while "-ne" is
      // text.
      if (isTop && ('-' == c)
                && (2 == arg.length())
                && (0 <= "neE".indexOf(arg.charAt(1)))) {
        flags.append(arg.substring(1));
      } else {
        // Text arguments are joined by a single space.
        if (0 != txt.length()) txt.append(' ');
        txt.append(arg);
        isTop = false;
      }
    }
    // A trailing newline is written unless -n was given.
    hasNewLine = (0 > flags.indexOf("n")) ? true : false;
    // -E is consumed as a flag but has no effect; only e turns decoding on.
    hasDecode = (0 <= flags.indexOf("e")) ? true : false;
    outputText.set(txt.toString());

    // Unlike Cat, the command is always echoed to standard error.
    StringBuilder sb = new StringBuilder("`echo");

    if (0 < flags.length()) {
      sb.append(" -").append(flags);
    }
    System.err.println(sb.append(' ')
                         .append(outputText)
                         .append('`'));
  }

  /**
   * Writes the arguments to standard output.
   * it is for unit test and pipe of shell.
   * <pre class="brush:bash">
   *   $ echo output.txt
   * </pre>
   *
   * @param args
   * The following options are available:
   * <pre class="brush:plain">
   *  -n    do not output the trailing newline
   *  -e    enable interpolation of some sequences in STRINGs
   * </pre>
   * @throws IOException
   * If a problem occurs
   */
  @SuppressWarnings("UseOfSystemOutOrSystemErr")
  public static
  void main(final String[] args) throws IOException {
    if ((0 < args.length) && args[0].startsWith("--help")) {
      System.out.println(USAGE);
    } else {
      // Echo reads no input; close does all the writing.
      new Echo(args, Device.openOutput("", "/dev/stdout")).close();
    }
  }

  /**
   * Writes the output text once, then closes the output.
   *
   * @throws IOException
   * If a problem occurs
   */
  @Override
  public
  void close() throws IOException {
    // getAndSet(null) makes the text go out only once, even if close is called again.
    final String x = outputText.getAndSet(null);
    
    if (x != null) {
      writeln(x); super.flush();
    }
    Io.close(out);
  }

  /**
   * Returns <code>0</code> exit-status.
   * @return 0
   */
  @Override
  public
  int exitValue() {
    return 0;
  }

  /**
   * Returns {@code false}; echo reads no input.
   * @return false
   */
  @Override
  public
  boolean hasInput() {
    return false;
  }

  private
  void writeln(final String x) throws IOException {
    // Escapes are decoded at output time, on the joined text.
    final String  txt = (hasDecode) ? Escape.outputFilter(x) : x;

    if (hasNewLine) {
      IoHelper.writeln(out, txt);
    } else {
      super.write(txt);
    }
  }

} // end of class Echo

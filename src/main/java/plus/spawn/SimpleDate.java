package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;

/**
 * The {@code SimpleDate} is a single $ SimpleDate [option] [+format]
 * line.
 */
public final
class SimpleDate extends FilterWriter implements UtilInterface {

  private static final
  String  USAGE = "Usage: date [OPTION]... [+FORMAT]\n"
                  + "Display the current time in the given FORMAT.\n"
                  + "\n"
                  + "      --help      display this help and exit (should be alone)";

  private final String  format;


  /**
   * Constructor for options specification.
   *
   * @param args  the arguments given on the command line.
   * @param output  the char destination stream.
   */
  public SimpleDate(final String[] args, final Writer output) {
    super(output);

    StringBuilder flags = new StringBuilder();
    String fmt = null;

    for (final String arg : args) {
      // Every argument must be non-empty; an empty string throws here.
      final char  c = arg.charAt(0);

      if ('-' == c) {
        flags.append(arg.substring(1));
      } else if ('+' == c) {
        // The last +FORMAT wins; arguments with neither prefix are ignored.
        fmt = arg.substring(1);
      }
    }
    this.format = fmt;

    // A v flag echoes the parsed command to standard error.
    if (0 <= flags.indexOf("v")) {
      StringBuilder sb = new StringBuilder("`date");
      
      if (0 < flags.length()) {
        sb.append(" -").append(flags);
      }
      if (this.format != null) {
        sb.append(" +").append(format);
      }
      System.err.println(sb.append('`'));
    }
  }

  /**
   * Writes the current time to standard output.
   * it is for unit test and pipe of shell.
   * <pre class="brush:bash">
   *   $ SimpleDate +yyyy-MM-dd
   * </pre>
   *
   * @param args  the options and the optional +FORMAT.
   * @throws IOException
   * If a problem occurs
   */
  @SuppressWarnings("UseOfSystemOutOrSystemErr")
  public static
  void main(final String[] args) throws IOException {
    if ((0 < args.length) && args[0].startsWith("--help")) {
      System.out.println(USAGE);
    } else {
      final UtilInterface  me =
          new SimpleDate(args, Device.openOutput("", "/dev/stdout"));

      // close does all the work; nothing is written before it.
      me.close();
    }
  }

  /**
   * Writes the current time in the given format, then closes the output.
   *
   * @throws IOException
   * If a problem occurs
   */
  @Override
  public
  void close() throws IOException {
    // The time is taken at close, not at construction.
    final Date  date = new Date();
    final String x =
            ((format == null) ? date.toString()
                              : (new SimpleDateFormat(format)).format(date));

    IoHelper.writeln(out, x, true);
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
   * Returns {@code false}; date reads no input.
   * @return false
   */
  @Override
  public
  boolean hasInput() {
    return false;
  }

} // end of class SimpleDate

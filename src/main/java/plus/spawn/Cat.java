package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;

/**
 * The {@code Cat} is a single $ cat option colName(s) line.
 *
 * <p>Usage:
 * <pre class="brush:bash">
 *   $ cat [OPTION] [FILE]...
 * </pre></p>
 * <p>
 * <pre class="brush:bash">
 *   -b  number nonblank output lines
 *   -n  number all output lines
 *   -s  never more than one single blank line
 *   -T  display TAB characters as ^I
 *   -u  The output is not buffered.
 * </pre></p>
 * <p>With no FILE, or when FILE is -, read standard input.</p>
 */
public final
class Cat extends FilterWriter implements UtilInterface {

  private static final
  String  USAGE = "Usage: cat [OPTION] [FILE]...\n"
                  + "Concatenate FILE(s), or standard input, to standard output.\n"
                  + "\n"
                  + "  -b    number nonblank output lines\n"
                  + "  -n    number all output lines\n"
                  + "  -s    never more than one single blank line\n"
                  + "  -T    display TAB characters as ^I\n"
                  + "  -u    The output is not buffered.\n"
                  + "      --help      display this help and exit (should be alone)\n"
                  + "\n"
                  + "With no FILE, or when FILE is -, read standard input.";
  
  private static final Pattern RX_TAB = Pattern.compile("\t");
  
  private final ConcurrentLinkedQueue<String>  inputFiles = new ConcurrentLinkedQueue<String>();
  
  private final boolean  hasNumberNonblank;

  private final AtomicInteger  hasNumberLines;

  private final AtomicBoolean  hasBlankLine;

  private final boolean  hasShowTab;

  private final boolean  hasAutoFlush;


  /**
   * Constructor for options specification.
   *
   * @param args  the arguments given on the command line.
   * @param output  the char destination stream.
   */
  public Cat(final String[] args, final Writer output) {
    super(output);

    StringBuilder flags = new StringBuilder();

    for (final String arg : args) {
      // Every argument must be non-empty; an empty string throws StringIndexOutOfBoundsException
      // here.
      final char  c = arg.charAt(0);

      if ('-' == c) {
        if (1 == arg.length()) {
          // A lone "-" is queued as the literal path "-", in order with the other files.
          inputFiles.add("-");
        } else {
          // Flag letters from all option arguments are pooled, so "-bn" and "-b -n" are the same.
          // Unknown letters are kept but ignored.
          flags.append(arg.substring(1));
        }
      } else {
        inputFiles.add(Helper.filename(arg));
      }
    }

    hasNumberNonblank = (0 <= flags.indexOf("b")) ? true : false;
    // -b implies numbering. A null counter means no numbering at all. One counter spans every file
    // and every write on this instance.
    hasNumberLines = ((hasNumberNonblank || (0 <= flags.indexOf("n")))
                          ? new AtomicInteger() : null);
    // Non-null only with -s. It holds whether the last line written was blank.
    hasBlankLine = (0 <= flags.indexOf("s")) ? new AtomicBoolean(false) : null;
    hasShowTab = (0 <= flags.indexOf("T")) ? true : false;
    // Flushing after each write is on by default; -u turns it off.
    hasAutoFlush = (0 <= flags.indexOf("u")) ? false : true;

    // A v flag echoes the parsed command to standard error in back quotes.
    if (0 <= flags.indexOf("v")) {
      StringBuilder sb = new StringBuilder("`cat");
      
      if (0 < flags.length()) {
        sb.append(" -").append(flags);
      }
      if (!inputFiles.isEmpty()) {
        sb.append(' ').append(inputFiles);
      }
      System.err.println(sb.append('`'));
    }
  }

  /**
   * Concatenates the given files, or standard input, to standard output.
   * it is for unit test and pipe of shell.
   * <pre class="brush:bash">
   *   $ Cat output.txt
   * </pre>
   *
   * @param args
   * The following options are available:
   * <pre class="brush:plain">
   *  -b  number nonblank output lines
   *  -n  number all output lines
   *  -s  never more than one single blank line
   *  -T  display TAB characters as ^I
   *  -u  The output is not buffered.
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
      final UtilInterface  me =
          new Cat(args, Device.openOutput("", "/dev/stdout"));

      // True only when no file was named, so standard input goes through this writer's filters.
      if (me.hasInput()) {
        IoHelper.copyline("/dev/stdin", (Writer) me);
      }
      me.close();
    }
  }

  /**
   * Copies every file argument to the output, then closes the output.
   *
   * @throws IOException
   * If a problem occurs
   */
  @Override
  public
  void close() throws IOException {
    try {
      String  path;

      // poll drains the queue, so each file is copied once even if close runs again.
      while ((path = inputFiles.poll()) != null) {
        IoHelper.copyline(path, this);
      }
    } finally {
      // The output is closed even when a copy throws.
      Io.close(out);
    }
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
   * Returns {@code true} if arguments has no filename.
   * @return true/false
   */
  @Override
  public
  boolean hasInput() {
    return inputFiles.isEmpty();
  }

  /**
   * Writes a string.
   *
   * @param x  contex is string.
   * @throws IOException
   * If a problem occurs
   */
  @Override
  public
  void write(final String x) throws IOException {
    // Tabs are replaced before line splitting, so -T also applies on the unsplit path.
    final String  xx = (hasShowTab) ? RX_TAB.matcher(x).replaceAll("^I") : x;

    // Without numbering or squeezing, text is passed through unsplit.
    if ((hasBlankLine == null) && (hasNumberLines == null)) {
      super.write(xx);
      if (hasAutoFlush) super.flush();
    } else {
      for (String ln : Helper.split(xx)) {
        writeln(ln);
      }
    }
  }

  private
  void writeln(final String x) throws IOException {
    final boolean  isSpace = x.isEmpty();
    // getAndSet stores this line's blankness and returns the previous one. With -s, lines "a", "",
    // "", "b" come out as "a", "", "b".
    final boolean  hasSpace =
        ((hasBlankLine != null) && hasBlankLine.getAndSet(isSpace));

    if (!isSpace || !hasSpace) {
      final StringBuilder  sb = new StringBuilder(x);

      // With -b, blank lines keep no number and do not advance the counter.
      if ((hasNumberLines != null)
          && (!isSpace || !hasNumberNonblank)) {
        final Integer  lno = hasNumberLines.incrementAndGet();

        sb.insert(0, String.format("%6d\t", lno));
      }
      IoHelper.writeln(out, sb, hasAutoFlush);
    }
  }

} // end of class Cat

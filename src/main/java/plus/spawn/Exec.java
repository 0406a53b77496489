package plus.spawn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;

/**
 * The {@code Exec} is single $ Exec colName(s) line.
 */
public final
class Exec extends OutputStreamWriter implements UtilInterface {

  /**
   * 256 lies outside the 0..255 exit-status range. It marks a status not yet collected by close.
   */
  private static final int  CSTAT_UNDEF_CODE = 256;

  private static final int  DEFAULT_BYTE_BUFFER_SIZE = 8192;

  private static final int  DEFAULT_CHAR_BUFFER_SIZE = 4096;

  private static final String  USAGE = "Usage: Exec command";

  private static final long  WAIT_TIME = 500;

  private volatile int  statuscode = CSTAT_UNDEF_CODE;
  private final Process  process;
  private final InputStream[]  readers;
  private final Thread[]  tasks;

  /**
   * Receives the process's standard output; closed on close.
   */
  private final Writer  out;


  /**
   * Constructor.
   *
   * @param p  The intance of Process class.
   * @param output  a text output stream.
   */
  private Exec(final Process p, final Writer output) {
    // Text written to this writer goes to the process's standard input.
    super(p.getOutputStream());

    this.process = p;
    
    final InputStream  stdout = p.getInputStream();
    final InputStream  stderr = p.getErrorStream();

    this.readers = new InputStream[]{stdout, stderr};
    this.tasks = new Thread[2];
    // Stdout and stderr are drained on their own threads, so a full pipe cannot stall the process.
    // Stdout is copied as chars to the output; stderr is copied as raw bytes to System.err.
    this.tasks[0] = new Thread(new Tout(stdout, output));
    this.tasks[1] = new Thread(new Terr(stderr));
    this.out = output;
  }

  /**
   * Constructs an exec command.
   *
   * @param ccmd  command list.
   * @param output  a text output stream.
   * @return command mnemonic.
   * @throws IOException
   * If a problem occurs
   */
  public static
  Exec getWriter(
         final List<String> ccmd,
         final Writer output) throws IOException {
    System.err.println('`' + ccmd.toString().replace("\t", "\\t"));

    final ProcessBuilder  pb = new ProcessBuilder(ccmd);
    // Throws IOException before any thread exists if the command cannot be started.
    final Process  proc = pb.start();
    final Exec  me = new Exec(proc, output);

    // The readers run before the caller gets the writer, so output is drained while input is
    // written.
    me.start();
    return me;
  }

  /**
   * Runs the given command, copying its output to standard output.
   * it is for unit test and pipe of shell.
   * <pre class="brush:bash">
   *   $ Exec output.txt
   * </pre>
   *
   * @param args  the command and its arguments.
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
          getWriter(Arrays.asList(args),
                    new OutputStreamWriter(System.out));

      if (me.hasInput()) {
        IoHelper.copyline("/dev/stdin", (Writer) me);
      }
      me.close();
    }
  }

  /**
   * Closes the process input, waits for the process to terminate
   * and closes the output.
   *
   * @throws IOException
   * If a problem occurs
   */
  @Override
  public
  void close() throws IOException {
    try {
      // Closing the process's stdin first lets a process that reads to end of input terminate;
      // otherwise waitFor could block forever.
      super.close();

      statuscode = process.waitFor();
      // Each reader gets up to 500 ms to copy what is left.
      join(WAIT_TIME);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and reports it as an IOException, which is all close may
      // throw.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException(e.getMessage());
    } finally {
      try {
        process.destroy();

        // Closing the streams ends blocked reads, so the unbounded join(0) that follows can
        // return.
        Io.close(readers);
        join(0);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        // The output is closed last, after both readers have stopped writing to it.
        Io.close(out);
        System.err.flush();
      }
    }
  }

  /**
   * Returns the exit status of the process,
   * or <code>256</code> before it has been closed.
   *
   * @return return code from process which has been terminated.
   */
  @Override
  public
  int exitValue() {
    return statuscode;
  }

  /**
   * Returns {@code false}.
   * @return false
   */
  @Override
  public
  boolean hasInput() {
    return false;
  }

  private
  void join(final long millis) throws InterruptedException {
    // A millis of 0 waits without limit, as in Thread.join.
    for (Thread x : tasks) {
      if (x.isAlive()) {
        x.join(millis);
      }
    }
  }

  /**
   * Starts the readers of the process's output and error streams.
   */
  void start() {
    tasks[0].start();
    tasks[1].start();
  }

/**
 * Low level IO-manager of process's messages.
 */
private static
class Tout implements Runnable {

  private final char[]  buf = new char[DEFAULT_CHAR_BUFFER_SIZE];

  private final Reader  in;

  private final Writer  out;

  Tout(final InputStream input, final Writer output) {
    this.in = new InputStreamReader(input);
    this.out = output;
  }

  /**
   * A process running in an own current thread.
   */
  @Override
  public synchronized
  void run() {
    // Loops until read returns -1. Each chunk is flushed at once so output appears as the process
    // produces it.
    for (int len = 0; len >= 0; ) {
      try {
        if ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
          out.flush();
        }
      } catch (IOException e) {
        // An IOException, such as the stream being closed by close, ends the copy.
        System.err.println("\t Process.out: " + e);
        break;
      }
    }
  }

} // end of class Tout

private static
class Terr implements Runnable {

  private final byte[]  buf = new byte[DEFAULT_BYTE_BUFFER_SIZE];
  private final InputStream  in;

  Terr(final InputStream input) {
    this.in = input;
  }

  /**
   * A process running in an own current thread.
   */
  @SuppressWarnings("UseOfSystemOutOrSystemErr")
  @Override
  public synchronized
  void run() {
    for (int len = 0; len >= 0; ) {
      try {
        if ((len = in.read(buf)) > 0) {
          System.err.write(buf, 0, len);
        }
      } catch (IOException e) {
        System.err.println("\t Process.err: " + e);
        break;
      }
    }
  }

} // end of class Terr

} // end of class Exec

/*
 * Keeps pools of open text readers and writers keyed by name, so repeated reads or prints on one
 * name reuse one stream until it is closed. getReader and getWriter look a name up and, when it is
 * absent, open standard input or output, a command pipe, an inet socket or a file, then pool the
 * result. Inet names go through openInet, which caches one socket per name per thread and shares
 * server listeners across threads under a lock. close and closeAll release pooled streams and
 * sockets, keeping the first IOException while carrying on with the rest.
 */
package plus.io;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Io {

    /**
     * Closes each argument in order but skips every PrintStream and PrintWriter, so the
     * PrintWriters that getWriter wraps around System.out and System.err stay open; the first
     * IOException is rethrown after all were tried, and later ones are dropped.
     */
    public static void close(java.io.Closeable ... io) throws java.io.IOException {
        IOException error = null;
        for (java.io.Closeable x : io) {
            try {
                boolean isSystemIO = (x instanceof java.io.PrintStream)
                        || (x instanceof java.io.PrintWriter);
                if (!isSystemIO) {
                    x.close();
                }
            } catch (IOException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
    /**
     * Success code for close, fflush and print; print returns -1 when a write fails.
     */
    private static final int CRET_ZERO = 0;
    public final static String STDERR = "/dev/stderr";
    public final static String STDIN = "/dev/stdin";
    public final static String STDNUL = "/dev/null";
    public final static String STDOUT = "/dev/stdout";
    /**
     * Sockets opened by openInet, per thread and per name, so closing a name only reaches a socket
     * the calling thread opened.
     */
    private final static ThreadLocal<Map<String, ReadWriteable>> INET_SOCKETS = new ThreadLocal<Map<String, ReadWriteable>>() {
        @Override
        protected Map<String, ReadWriteable> initialValue() {
            return new ConcurrentHashMap<String, ReadWriteable>();
        }
    };
    /**
     * Used only as a set of names: a stream pooled under one of these is closed but left in its
     * pool, so a later lookup gets that same object back.
     */
    private final static Map<String, String> SPECIAL_FILES = new java.util.HashMap<String, String>();
    static {
        SPECIAL_FILES.put("-", "");
        SPECIAL_FILES.put(Io.STDNUL, "");
        SPECIAL_FILES.put(Io.STDERR, "");
        SPECIAL_FILES.put(Io.STDIN, "");
        SPECIAL_FILES.put(Io.STDOUT, "");
    }

    /**
     * Connectables shared by name across threads; openInet stores only server listeners here.
     */
    private final ConcurrentHashMap<String, Connectable> inetCnnects = new ConcurrentHashMap<String, Connectable>();
    private final Map<String, TextReader> inputPool = new ConcurrentHashMap<String, TextReader>();
    private final ReentrantLock SYNC = new ReentrantLock();
    private final Map<String, Writer> outputPool = new ConcurrentHashMap<String, Writer>();

    /**
     * The names are copied first because close(String...) removes pool entries; the clears
     * afterwards also drop the special names that close leaves behind.
     */
    public void closeAll() throws IOException {
        List<String> list = new java.util.ArrayList<String>(inputPool.keySet());
        list.addAll(outputPool.keySet());
        String[] names = list.toArray(new String[0]);
        this.close(names);
        inputPool.clear();
        outputPool.clear();
        // Server listeners are closed, so their ports are free again.
        close(inetCnnects.values().toArray(new Connectable[0]));
        inetCnnects.clear();
        // Only this thread's socket map is cleared; other threads keep theirs.
        INET_SOCKETS.get().clear();
    }

    /**
     * An inet name is closed by its pool branch, then its socket is closed and dropped from this
     * thread's map, so the next use of the name opens a new one. This returns 0, or rethrows the
     * first IOException after every name has been tried.
     */
    public int close(String... io) throws IOException {
        IOException error = null;
        for (String x : io) {
            try {
                // Output is checked first, so a name pooled as both writer and reader has only its
                // writer closed here; the reader stays pooled unless the name is an inet socket.
                if (outputPool.containsKey(x)) {
                    this.close(outputPool.get(x));
                    if (!SPECIAL_FILES.containsKey(x)) {
                        outputPool.remove(x);
                    }
                } else if (inputPool.containsKey(x)) {
                    this.close(inputPool.get(x));
                    if (!SPECIAL_FILES.containsKey(x)) {
                        inputPool.remove(x);
                    }
                }
                // Inet names leave both pools whether or not they are special, as their streams
                // wrapped the socket closed here.
                if (INET_SOCKETS.get().containsKey(x)) {
                    close(INET_SOCKETS.get().get(x));
                    INET_SOCKETS.get().remove(x);
                    outputPool.remove(x);
                    inputPool.remove(x);
                }
            } catch (IOException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
        return CRET_ZERO;
    }

    /**
     * No names flushes only System.out and System.err; a single name with empty text flushes every
     * pooled writer; otherwise each argument is looked up by String.valueOf and unknown names are
     * skipped. Example: {""} flushes all, {"out.txt"} just that writer.
     */
    public int fflush(Object[] files) throws IOException {
        if (files.length == 0) {
            System.out.flush();
            System.err.flush();
        } else if (1 == files.length
                && files[0].toString().isEmpty()) {
            for (Writer out : outputPool.values()) {
                if (out != null) {
                    out.flush();
                }
            }
        } else {
            for (Object o : files) {
                Writer out = outputPool.get(String.valueOf(o));
                if (out != null) {
                    out.flush();
                }
            }
        }
        return CRET_ZERO;
    }

    /**
     * A TCP inet name keeps its pooled TextReader; a UDP name builds a new one on every call, while
     * openInet reuses this thread's socket. An empty name or "-" resolves to stdin and is pooled
     * under both names. A rid of "|" treats file as a command.
     */
    public TextReader getReader(String rid, String file)
            throws IOException {
        // A pooled reader is returned as it is, even after it hit end of input, until close
        // removes it.
        TextReader in = inputPool.get(file);
        // A TCP reader stays in the pool, so what it has buffered is kept; UDP reads a datagram a call.
        if (IoConstants.START_WITH_INET_URL.matcher(file).find() && (null == in || !file.contains("/inet/tcp/"))) {
            ReadWriteable handle = this.openInet(file);
            in = new TextReader(handle.getInputStream());
            inputPool.put(file, in);
        }
        if (null == in) {
            if (Io.STDIN.equals(file)) {
                in = new TextReader(System.in);
            } else if (file.isEmpty() || "-".equals(file)) {
                in = this.getReader(rid, Io.STDIN);
            } else if ("|".equals(rid)) {
                in = new TextReader(Command.processReader(file));
            } else {
                in = new TextReader(Device.openInput(file));
            }
            inputPool.put(file, in);
        }
        return in;
    }

    Writer getWriter(String rid, String file) throws IOException {
        Writer out = outputPool.get(file);
        // Unlike getReader, every call on an inet name, TCP or UDP, wraps this thread's socket in
        // a new OutputStreamWriter that replaces the pooled one; the charset comes from
        // Device.getCharset for the name.
        if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
            ReadWriteable handle = this.openInet(file);
            String charset = Device.getCharset(file);
            out = new OutputStreamWriter(handle.getOutputStream(),
                    charset);
            outputPool.put(file, out);
        }
        if (null == out) {
            if (Io.STDOUT.equals(file)) {
                // Standard streams are wrapped in PrintWriter, which Io.close skips and
                // IoHelper.writeln flushes after each line.
                out = new PrintWriter(System.out);
            } else if (Io.STDERR.equals(file)) {
                out = new PrintWriter(System.err);
            } else if (file.isEmpty() || "-".equals(file)) {
                // The same PrintWriter ends up pooled under /dev/stdout and under this name.
                out = this.getWriter("", Io.STDOUT);
            } else if ("|".equals(rid)) {
                out = Command.processWriter(file);
            } else {
                out = Device.openOutput(rid, file);
            }
            outputPool.put(file, out);
        }
        return out;
    }

    /**
     * Special names stay pooled after close, so for them this stays false once they were used.
     */
    public boolean noStream(String io) {
        return !inputPool.containsKey(io) && !outputPool.containsKey(io);
    }

    /**
     * Returns this thread's socket for the name if there is one; otherwise finds or opens a
     * connectable, connects it and caches the socket for this thread. Server listeners go in with
     * putIfAbsent, so threads racing on one name share one listener; other connectables are opened
     * anew per thread and not kept.
     */
    private ReadWriteable openInet(String file) throws IOException {
        ReadWriteable socs;
        Connectable conn;
        SYNC.lock();
        try {
            socs = INET_SOCKETS.get().get(file);
            if (socs != null) {
                return socs;
            }
            conn = inetCnnects.get(file);
            if (conn == null) {
                conn = InetHelper.open(file);
                if (conn instanceof InetServerSocket) {
                    Connectable conx = inetCnnects.putIfAbsent(file, conn);
                    if (conx != null) {
                        conn = conx;
                    }
                }
            }
        } finally {
            SYNC.unlock();
        }
        // the connection itself is established outside the lock
        socs = conn.connect();
        INET_SOCKETS.get().put(file, socs);
        return socs;
    }

    /**
     * Flushes on every call, so output appears per print; a write or flush failure is reported on
     * standard error as -1, while a failure to open the writer propagates.
     */
    public int print(String rid, String file, String value) throws IOException {
        Writer out = this.getWriter(rid, file);
        try {
            out.write(value);
            out.flush();
            return CRET_ZERO;
        } catch (IOException e) {
            System.err.println("plus.Io.print: "
                    + e.getMessage());
            return -1;
        }
    }
}

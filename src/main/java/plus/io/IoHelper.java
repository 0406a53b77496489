/*
 * Copies a file or standard input into a writer and writes lines ending in the platform separator.
 * copy uses line-by-line copying through copyline for print writers and standard input, chunked
 * copying otherwise, and both close the input they opened.
 */
package plus.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

public final class IoHelper {

    private IoHelper() {
    }

    /**
     * @param input file-name or '-' for STDIN
     */
    public static void copy(String input, Writer output)
            throws IOException {
        // Line mode flushes after every line and rewrites each line end as the platform separator.
        if ((output instanceof PrintWriter)
                || Io.STDIN.equals(input)
                || "-".equals(input)) {
            IoHelper.copyline(input, output);
        } else {
            // Chunks of up to 4096 chars with one flush at the end; a zero-length read is skipped
            // and only -1 ends the loop.
            char[] buf = new char[IoConstants.DEFAULT_CHAR_BUFFER_SIZE];
            Reader in = Device.openInput(input);
            try {
                int len;
                while ((len = in.read(buf)) >= 0) {
                    if (len > 0) {
                        output.write(buf, 0, len);
                    }
                }
                output.flush();
            } finally {
                Io.close(in);
            }
        }
    }

    /**
     * @param input file-name or '-' for STDIN
     */
    public static void copyline(String input, Writer output)
            throws IOException {
        // The buffer holds 8192 chars; readLine splits at \n, \r or \r\n.
        BufferedReader in = new BufferedReader(Device.openInput(input),
                IoConstants.DEFAULT_BYTE_BUFFER_SIZE);
        try {
            for (String x = in.readLine(); x != null; x = in.readLine()) {
                IoHelper.writeln(output, x, true);
            }
        } finally {
            Io.close(in);
        }
    }

    public static void writeln(Writer out, CharSequence x) throws IOException {
        writeln(out, x, out instanceof PrintWriter);
    }

    public static void writeln(Writer out, CharSequence x, boolean autoFlush)
            throws IOException {
        // A StringBuilder argument is appended to in place, so the caller's builder ends with the
        // separator afterwards.
        StringBuilder sb = (x instanceof StringBuilder) ? (StringBuilder) x
                : new StringBuilder(x);
        sb.append(IoConstants.PLATFORM_LINE_SEPARATOR);
        out.write(sb.toString());
        if (autoFlush) {
            out.flush();
        }
    }
}

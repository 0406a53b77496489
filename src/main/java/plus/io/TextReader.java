/*
 * Splits text input into records by a separator given on each readLine call, and keeps the text
 * that ended each record for getRT. Input is pulled one line at a time into a StringBuilder with
 * '\n' appended, and the private helpers read more lines on demand until a search succeeds or
 * input ends. End of input, an interrupt or a read failure marks the reader closed, after which
 * only buffered text remains.
 */
package plus.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.runtime.RegExp;

public final class TextReader extends BufferedReader {

    private final static String CRLF_SEPARATOR = "\r\n";
    private final static int DEFAULT_STRING_BUILDERSIZE = 509;
    private final static int EOF = -1;
    private final static char EOL = '\n';
    private final static int REGX_DEFALUT_CAPACITY = 1024 << 2;
    private final static int REGX_MAX_CAPACITY = 1048576;

    /**
     * Text read ahead but not yet returned; readLine deletes each record and its terminator from
     * the front.
     */
    private final StringBuilder line;
    private final boolean isCloseable;
    private boolean isClosed;

    /**
     * Chars regex mode loads before matching; it doubles when no match is found and keeps that
     * value for later calls.
     */
    private int capacity;
    private String recTerm;

    /**
     * Used for raw streams such as System.in. close() leaves these open but marks the reader
     * closed.
     */
    public TextReader(InputStream input) {
        super(new java.io.InputStreamReader(input));
        line = new StringBuilder(DEFAULT_STRING_BUILDERSIZE);
        capacity = REGX_DEFALUT_CAPACITY;
        recTerm = "";
        this.isCloseable = false;
    }

    public TextReader(Reader input) {
        super(input, IoConstants.DEFAULT_BYTE_BUFFER_SIZE);
        line = new StringBuilder(DEFAULT_STRING_BUILDERSIZE);
        capacity = REGX_DEFALUT_CAPACITY;
        recTerm = "";
        this.isCloseable = true;
    }

    /**
     * Returns -1 when input ended before index was buffered, or when index is negative.
     */
    private int charAt(int index) throws IOException {
        while (line.length() <= index && !isClosed) {
            getBuffer();
        }
        return (index >= 0 && line.length() > index) ? (int) line.charAt(index) : EOF;
    }

    @Override
    public void close() throws IOException {
        isClosed = true;
        if (isCloseable) {
            super.close();
        }
    }

    /**
     * BufferedReader.readLine strips \n, \r or \r\n, so a CRLF separator behaves as a newline. The
     * finally closes the reader on end of input or an interrupt, and also when readLine throws,
     * since lin is still null then.
     */
    private void getBuffer() throws IOException {
        if (!isClosed) {
            String lin = null;
            try {
                lin = super.readLine();
                if (lin != null) {
                    line.append(lin);
                    line.append(EOL);
                }
            } finally {
                if (lin == null || Thread.currentThread().isInterrupted()) {
                    close();
                }
            }
        }
    }

    public String getRT() {
        return this.recTerm;
    }

    private boolean hasNext() throws IOException {
        if (!this.isClosed && line.length() == 0) {
            this.getBuffer();
        }
        return line.length() > 0;
    }

    private int indexOf(String str, int index) throws IOException {
        int ix;
        while (((ix = line.indexOf(str, index)) < 0) && !isClosed) {
            getBuffer();
        }
        return ix;
    }

    /**
     * The record is line[start, end), the terminator kept for getRT is line[end, last), and
     * everything before last is dropped. "\r\n" and "\n" split at newlines, "" splits at blank
     * lines, and any other separator, even one char, is compiled as a regular expression.
     */
    public String readLine(String rs) throws IOException {
        final boolean isCRLFRS = CRLF_SEPARATOR.equals(rs);
        final String rsep = isCRLFRS ? Character.toString(EOL) : rs;
        final boolean isNewlineRS = "\n".equals(rsep);
        int start, end, last, eol;
        start = end = last = eol = 0;
        if (hasNext()) {
            final boolean isEmptyRS = rsep.isEmpty();
            if (isCRLFRS || isNewlineRS || isEmptyRS) {
                if (isEmptyRS) {
                    // Example: "\n\nab\ncd\n\n\nxy\n" skips to start 2, finds "\n\n" at 7 and
                    // skips newlines to 10, giving record "ab\ncd" and RT "\n\n\n".
                    start = skipNL(start);
                    end = indexOf("\n\n", start);
                    if (end >= 0) {
                        eol = last = skipNL(end + 2);
                    } else {
                        // No blank line before end of input: trailing newlines are cut from the
                        // record and become RT, e.g. "xy\n" gives "xy" and "\n".
                        eol = line.length();
                        last = eol;
                        while ((start < eol) && (EOL == charAt(eol - 1))) {
                            eol--;
                        }
                        end = eol;
                    }
                } else {
                    end = indexOf(rsep, start);
                    if (end >= 0) {
                        eol = last = end + rsep.length();
                    } else {
                        end = line.length();
                        last = end;
                        eol = end;
                    }
                }
            } else {
                final Pattern pattern = RegExp.compile(rsep);
                // At first up to 4096 chars are loaded, so a separator spanning lines can match.
                while (line.length() < this.capacity && !isClosed) {
                    getBuffer();
                }
                for (;;) {
                    end = line.length();
                    last = end;
                    eol = end;
                    Matcher re = pattern.matcher(line);
                    if (re.find()) {
                        end = re.start();
                        eol = last = re.end();
                        // A separator anchored with ^ reads all remaining input first, so the rest
                        // of the stream sits in the buffer.
                        if ('^' == rsep.charAt(0)) {
                            while (!isClosed) {
                                getBuffer();
                            }
                        }
                        break;
                    } else if (REGX_MAX_CAPACITY > this.capacity) {
                        this.capacity <<= 1;
                        if (!isClosed) {
                            while ((line.length() < this.capacity) && !isClosed) {
                                getBuffer();
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            recTerm = line.substring(end, last);
            // In paragraph mode with only newlines left, e.g. "\n\n" at end of input, start equals
            // last, so the buffer is cleared and null returned.
            if (line.length() > 0 && start < last) {
                String ws = line.substring(start, end);
                line.delete(0, last);
                return ws;
            }
            line.setLength(0);
        }
        return null;
    }

    /**
     * Reads more lines as needed to find the first index at or after index that is not '\n'.
     */
    private int skipNL(int index) throws IOException {
        int i = index;
        while (EOL == charAt(i)) {
            i++;
        }
        return i;
    }

}

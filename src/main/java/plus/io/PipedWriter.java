/*
 * Connects a writer to a reader through an unbounded queue of char chunks: write copies its input
 * into chunks and returns at once, and the reader from getReader takes chunks, keeping any unread
 * tail for the next read. close only raises a flag; the reader reports end of stream once the flag
 * is set and the queue is empty.
 */
package plus.io;

import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class PipedWriter extends java.io.Writer {

    /**
     * buffer holds the unread tail of the current chunk, and becomes null once end of stream was
     * reported, so every later read returns -1 at once.
     */
    final class Tr extends java.io.Reader {
        private char[] buffer;

        Tr() {
            buffer = ENPTY_CHAR_ARRAY;
        }

        @Override
        public void close() {//Nothing to do
        }

        @Override
        public synchronized int read(char[] cbuf, int off, int len)
                throws InterruptedIOException {
            char[] buf = this.buffer;
            while ((buf != null) && (buf.length == 0)) {
                buf = readBuffer(len);
            }
            if (buf != null) {
                // Example: a 10-char chunk read with len 4 hands out 4 chars and keeps the other 6
                // as the new buffer.
                int x, xlen = buf.length;
                x = Math.min(xlen, len);
                System.arraycopy(buf, 0, cbuf, off, x);
                xlen -= x;
                char[] arr;
                if (xlen > 0) {
                    arr = new char[xlen];
                    System.arraycopy(buf, x, arr, 0, xlen);
                } else {
                    arr = ENPTY_CHAR_ARRAY;
                }
                buffer = arr;
                return x;
            }
            this.buffer = null;
            return -1;//EOF
        }
    }
    private static final int INITIAL_INPUT_BUFFERSIZE = 4096;
    private static final long WAIT_TIME = 10L;
    static final char[] ENPTY_CHAR_ARRAY = new char[0];
    private volatile boolean hasClose;
    private final LinkedBlockingQueue<char[]> queue = new LinkedBlockingQueue<>();
    private final Reader reader;

    /**
     * Largest chunk write queues; it starts at 4096 and grows to the largest len a reader has
     * asked for.
     */
    private volatile int inputBufferSize;

    PipedWriter() {
        reader = new Tr();
        inputBufferSize = INITIAL_INPUT_BUFFERSIZE;
    }

    @Override
    public void close() {
        this.hasClose = true;
    }

    @Override
    public void flush() {//Nothing to do
    }

    public Reader getReader() {
        return this.reader;
    }

    char[] readBuffer(int maxlength) throws InterruptedIOException {
        if (maxlength > inputBufferSize) {
            inputBufferSize = maxlength;
        }
        char[] arr = queue.poll();
        // Polling every 10 ms lets a close be noticed without any wake-up from the writer. An
        // interrupt marks the pipe closed and restores the flag before throwing. A chunk queued
        // just before the close is taken by the last poll.
        while ((!hasClose) && (arr == null)) {
            try {
                arr = queue.poll(WAIT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                hasClose = true;
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.getMessage());
            }
        }
        return (arr == null) ? queue.poll() : arr;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        int xoff = off, xlen = len, x;
        while (xlen > 0) {
            x = Math.min(inputBufferSize, xlen);
            char[] arr = new char[x];
            System.arraycopy(cbuf, xoff, arr, 0, x);
            queue.offer(arr);
            xoff += x;
            xlen -= x;
        }
    }
}

/*
 * Passes values between threads through a LinkedBlockingQueue; producers call append or write text
 * through getWriter, and a consumer takes values with apply or the typed readers. apply polls in 1
 * ms slices while isOpen holds, which needs close not yet called and at least one queued element,
 * so it returns null when the queue is closed or empty.
 */
package plus.concurrent;

import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.channels.Channel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import plus.util.NumHelper;

/**
 * 値を受け渡すためのキュー。
 *
 */
public final class SimpleQueue extends LinkedBlockingQueue<Object> implements
		Channel {
	private static final long WAIT_MILLIS = 1L; // 取り出し待ちの間隔

	private static final long serialVersionUID = 1L;

	private final transient Writer writer;
	/**
	 * volatile so a close made on another thread is seen by a consumer loop.
	 */
	private volatile boolean isClose;

	public SimpleQueue() {
		writer = new TWriter();
	}

	public void append(final int x) {
		super.offer(x);
	}

	public void append(final Number x) {
		// Numbers are passed through NumHelper.normalise before queuing.
		super.offer(NumHelper.normalise(x));
	}

	public void append(final String x) {
		super.offer(x);
	}

	/**
	 * 取り出し専門のメソッド。
	 * 
	 * @return 取得した値
	 * @throws InterruptedIOException
	 */
	@SuppressWarnings("unchecked")
	public <E> E apply() throws InterruptedIOException {
		E rs = null;
		try {
			while (null == rs && isOpen())
				rs = (E) super.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}
		return rs;
	}

	public double doubleValue() throws InterruptedIOException {
		final Object x = apply();
		// Double.MIN_VALUE, the smallest positive double, is returned when nothing was taken;
		// intValue uses Integer.MIN_VALUE and getValue null for the same case.
		return (x == null ? Double.MIN_VALUE : NumHelper.doubleValue(x));
	}

	public String getValue() throws InterruptedIOException {
		final Object x = apply();
		return (x == null ? null : x.toString());
	}

	public int intValue() throws InterruptedIOException {
		final Object x = apply();
		return (x == null ? Integer.MIN_VALUE : NumHelper.intValue(x));
	}

	public Writer getWriter() {
		return writer;
	}

	private class TWriter extends Writer {
		public void close() {
			SimpleQueue.this.close();
		}

		/**
		 * Nothing to flush: each write goes to the queue at once.
		 */
		public void flush() {
		}

		/**
		 * Each write call becomes one queue element, so writing "ab" then "c" queues two strings.
		 */
		public void write(final char[] buf, final int off, final int len) {
			SimpleQueue.this.append(String.valueOf(buf, off, len));
		}

		public void write(final String x) {
			SimpleQueue.this.append(x);
		}
	}

	public boolean isOpen() {
		return !isClose && !super.isEmpty();
	}

	/**
	 * Only sets the flag; elements already queued stay in the queue.
	 */
	public void close() {
		isClose = true;
	}
}

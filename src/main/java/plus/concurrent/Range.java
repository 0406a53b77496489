/*
 * Hands out integers from start toward end, inclusive, in steps of step, drawing each from a
 * shared AtomicInteger so concurrent callers get distinct values. hasNext draws the next value and
 * parks it in a queue for next; next takes a parked value first and draws directly only when none
 * is waiting. iterator returns this object, so the values are handed out once.
 */
package plus.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Range実装クラス（Integer版）。
 *
 */
public final class Range implements Iterable<Integer>, java.util.Iterator<Integer> {
	private final Queue<Integer> queue = new ConcurrentLinkedQueue<Integer>();
	private final AtomicInteger atom;
	private final int endValue;
	private final int stepValue;

	public Range(final Number start, final Number end, final Number step) {
		atom = new AtomicInteger(start.intValue());
		endValue = end.intValue();
		stepValue = step.intValue();
	}

	private Integer getNext() {
		// addAndGet minus the step yields the value before the add; it is kept while step*(end-x)
		// >= 0. Start 1, end 5, step 2 gives 1, 3, 5, then x = 7 fails because 2*(5-7) < 0; a step
		// of 0 always passes.
		final int x = atom.addAndGet(stepValue) - stepValue;
		return (stepValue * (endValue - x) >= 0 ? Integer.valueOf(x) : null);
	}

	@Override
	public boolean hasNext() {
		final Integer x = getNext();
		return x != null && queue.add(x);
	}

	@Override
	public Iterator<Integer> iterator() {
		return this;
	}

	@Override
	public Integer next() {
		Integer x = queue.poll();
		if (x == null  && (x = getNext()) == null)
			throw new NoSuchElementException();
		return x;
	}

	@Override
	@Deprecated
	public void remove() {
		throw new IllegalStateException();
	}
}

/*
 * Static helpers for waiting on, reading and cancelling Future tasks and for pairing threads at
 * named barriers. An argument given as an array, a Map (its values), a List or a single object is
 * flattened by toArray before each element is checked. pair registers a two-party CyclicBarrier
 * under an id and await(id) blocks on it; join also accepts barriers directly.
 */
package plus.concurrent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * JavaのFutureTaskを使いやすくするためのラッパークラス。並列処理の待機合流を目的とする。
 *
 */
public final class Futures {
	/**
	 * Nothing here removes an entry, so the same id can be met again, since a CyclicBarrier resets
	 * after each trip.
	 */
	private static final ConcurrentHashMap<String, CyclicBarrier> BARRIER = new ConcurrentHashMap<String, CyclicBarrier>();

	/**
	 * Returns the arrival index; a broken barrier becomes an unchecked IllegalStateException.
	 */
	private static Integer await(final CyclicBarrier x)
			throws InterruptedException {
		try {
			return Integer.valueOf(x.await());
		} catch (BrokenBarrierException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 他のスレッドとの合流を待機する。
	 * 
	 * @param id
	 *            識別子
	 * @throws InterruptedException
	 *             割込み例外
	 */
	public static void await(final String id) throws InterruptedException {
		// An unknown id returns at once, so pair must run before await for any waiting to happen.
		final CyclicBarrier lock = BARRIER.get(id);
		if (null != lock)
			await(lock);
	}

	/**
	 * 現在実行中のスレッドを停止させる。
	 * 
	 * @return {@code true} 停止に成功
	 */
	public static boolean cancel(final Object x) {
		// Returns true if this call cancelled at least one task; a non-Future element throws, but
		// tasks earlier in the list stay cancelled.
		boolean rs = false;
		for (final Object o : toArray(x)) {
			if (!(o instanceof Future))
				throw new IllegalArgumentException(o.getClass().getName() + " "
						+ o);
			Future<?> task = (Future<?>) o;
			if (!task.isDone() && !task.isCancelled() && task.cancel(true))
				rs = true;
		}
		return rs;
	}

	/**
	 * FutureTaskの戻り値を取得する。
	 * 
	 * @param x
	 *            FutureTask
	 * @return 戻り値
	 * @throws InterruptedException
	 *             割込み例外
	 */
	public static Object getValue(final Object x) throws InterruptedException {
		if (!(x instanceof Future))
			throw new IllegalArgumentException(x.getClass().getName() + " " + x);
		try {
			// Blocks until the task ends. A failure is unwrapped to its deepest cause: a
			// RuntimeException is rethrown as is, anything else is wrapped in a RuntimeException.
			return ((Future<?>) x).get();
		} catch (ExecutionException e) {
			Throwable ex = e;
			while (null != ex.getCause())
				ex = ex.getCause();
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new RuntimeException(ex);
		}
	}

	/**
	 * スレッドが稼働しているか、完了していないかチェックする。
	 * 
	 * @return {@code true} 稼働中
	 */
	public static boolean isAlive(final Object x) {
		// Returns true at the first unfinished task, without checking the elements after it.
		for (final Object o : toArray(x))
			if (!(o instanceof Future))
				throw new IllegalArgumentException(o.getClass().getName() + " "
						+ o);
			else if (!((Future<?>) o).isDone())
				return true;
		return false;
	}

	/**
	 * FutureTaskの戻り値を取得し、{@link Thread#join}の代わりを担う。
	 * 
	 * @param x
	 *            FutureTaskの配列
	 * @return 成功したらtrue
	 * @throws InterruptedException
	 *             割込み例外
	 */
	public static boolean join(final Object x) throws InterruptedException {
		// Waits on every element in order and returns true if there was at least one; an empty
		// array, list or map gives false. Task failures propagate from getValue.
		boolean rs = false;
		for (final Object o : toArray(x))
			if (o instanceof Future) {
				// 帰り値を取得できる（計算完了）
				getValue(o);
				// 実行が完了しているので、終了判定trueである
				rs = true;
			} else if (o instanceof CyclicBarrier) {
				await((CyclicBarrier) o);
				rs = true;
			} else
				throw new IllegalArgumentException(o.getClass().getName() + " "
						+ o);
		return rs;
	}

	/**
	 * 2つの並列処理を合流させる。処理所要時間が長い方を基準に合流させる。
	 * 
	 * @param id
	 *            識別子
	 */
	public static void pair(final String id) {
		// putIfAbsent keeps the first barrier when two threads register the same id at once, so
		// both wait on the same one.
		final ConcurrentHashMap<String, CyclicBarrier> map = BARRIER;
		CyclicBarrier lock = map.get(id);
		if (null == lock) {
			final CyclicBarrier x = new CyclicBarrier(2);
			map.putIfAbsent(id, x);
		}
	}

	/**
	 * For a Map only the values are taken, not the keys.
	 */
	private static Object[] toArray(final Object x) {
		if (x instanceof Object[])
			return (Object[]) x;
		else if (x instanceof Map)
			return ((Map<?, ?>) x).values().toArray();
		else if (x instanceof List)
			return ((List<?>) x).toArray();
		else
			return new Object[] { x };
	}
}

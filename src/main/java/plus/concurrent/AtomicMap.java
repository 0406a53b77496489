/*
 * Object-keyed FutureMap created with capacity 19 or filled from a given map.
 */
package plus.concurrent;

import java.util.Map;

/**
 * 並列配列。
 *
 */
public class AtomicMap extends FutureMap<Object, Object> {
	private static final int initialCapacity = 19;
	private static final long serialVersionUID = 1L;

	public AtomicMap() {
		super(initialCapacity);
	}

	public AtomicMap(final Map<Object, Object> map) {
		super(map);
	}
}

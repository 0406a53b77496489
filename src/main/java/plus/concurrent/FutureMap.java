/*
 * Wraps ConcurrentHashMap so it can hold null values and so every key passes through arrayKey
 * before use. Nulls are stored as the NUL marker and turned back into null by nil2 on get and
 * remove. The map methods are final; subclasses change key handling by overriding arrayKey.
 */
package plus.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plus.runtime.RunHelper;

/**
 * ConcurrentHashMapによる配列実装。null値も保持できる。
 *
 */
public class FutureMap<K, V> extends ConcurrentHashMap<K, Object> implements
		ArrayAccessor<K, Object> {
	/**
	 * nil2 compares this marker by reference with ==, not with equals.
	 */
	private static final String NUL = "\200"; // ヌル
	private static final int initialCapacity = 19;
	private static final long serialVersionUID = 1L;

	public FutureMap() {
		super(initialCapacity);
	}

	public FutureMap(final int capacity) {
		super(capacity);
	}

	public FutureMap(final Map<K, V> map) {
		super(map);
	}

	private Object nil2(final Object value) {
		return (NUL == value ? null : value);
	}

	@Override
	public final Object get(Object key) {
		return nil2(super.get(arrayKey(key)));
	}

	@Override
	public final Object put(K key, final Object value) {
		final Object x = (value == null ? NUL : value);
		return super.put(arrayKey(key), x);
	}

	@Override
	public final boolean containsKey(Object key) {
		return super.containsKey(arrayKey(key));
	}

	@Override
	public final Object remove(Object key) {
		return nil2(super.remove(arrayKey(key)));
	}

	public Object getAt(Object key) {
		return get(key);
	}

	public void putAt(Object key, Object value) {
		put(arrayKey(key), value);
	}

	/**
	 * Keys become the string from RunHelper.toString(null, key), so keys giving the same string
	 * share an entry.
	 */
	@SuppressWarnings("unchecked")
	public K arrayKey(Object key) {
		return (K) RunHelper.toString(null, key);
	}
}

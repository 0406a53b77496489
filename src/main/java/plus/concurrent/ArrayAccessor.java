/*
 * Reads and writes one element of an array-like value by index.
 */
package plus.concurrent;

/**
 * 配列アクセス。
 *
 */
public interface ArrayAccessor<K, V> {
	V getAt(Object index);

	void putAt(Object index, V value);
}

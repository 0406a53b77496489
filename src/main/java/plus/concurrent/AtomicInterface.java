/*
 * Declares reading, replacing and operator-driven updating of one held value.
 */
package plus.concurrent;

/**
 * Atomicインターフェイス。
 *
 */
public interface AtomicInterface {
	double calculate(String op, Object val);

	Object getAtom();

	void setAtom(Object x);
}

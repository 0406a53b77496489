/*
 * Holds a double in an AtomicReference and updates it in a compare-and-set retry loop, so each
 * update is computed from the value it replaces. Every arithmetic and bitwise method calls
 * calculate(op, right), which dispatches on the operator's first character, and then returns this;
 * '=' replaces the value directly. Reads go through getAtom, which passes the stored Double
 * through NumHelper.normalise, and the Number accessors convert that back. getAt and putAt treat
 * the value's string form as an array of characters.
 */
package plus.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import plus.util.NumHelper;

/**
 * 並列性の高い計算機能を提供する。
 *
 */
public class AtomicNumber extends Number implements AtomicInterface,
		ArrayAccessor<Object, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Operand for next, previous and bitwiseNegate.
	 */
	private static final Double DoubleOne = Double.valueOf(1);

	/**
	 * Every constructor sets it and every later write stores a boxed double, so get never returns
	 * null.
	 */
	private final AtomicReference<Double> atom = new AtomicReference<Double>();

	public AtomicNumber() {
		atom.set(0.0);
	}

	public AtomicNumber(final double value) {
		atom.set(value);
	}

	public AtomicNumber(final Number value) {
		this(value.doubleValue());
	}

	/**
	 * 演算子の先頭文字に応じて演算を行う。
	 * 
	 * @param op
	 *            演算子
	 * @param left
	 *            左値
	 * @param right
	 *            右値
	 * @return 演算結果
	 */
	private static double calculate(final String op, final double left,
			final double right) {
		// Only the first character picks the case, so "<<" shifts left and '*' checks for "**" to
		// choose power. Bitwise and shift cases truncate both sides to long and return the result
		// as a double: 6.9 & 3 gives 6 & 3 = 2. '~' ignores right.
		switch (op.charAt(0)) {
		case '+':
			return left + right;
		case '-':
			return left - right;
		case '*':
			return op.startsWith("**") ? Math.pow(left, right) : left * right;
		case '/':
			return left / right;
		case '%':
			return left % right;
		case '^':
			return (long) left ^ (long) right; // XOR
		case '&':
			return (long) left & (long) right; // AND
		case '|':
			return (long) left | (long) right; // OR
		case '<':
			return (long) left << ((int) right); // <<
		case '>':
			if (op.startsWith(">>>"))
				return (long) left >>> ((int) right); // >>>
			else
				return (long) left >> ((int) right); // >>
		case '~':
			return ~(long) left; // Bitwise complement
		// Reached through the static calculate(op, left, right); the instance calculate handles
		// '=' before getting here.
		case '=':
			return right; // 上書き
		default:
			throw new IllegalArgumentException(left + " " + op + " " + right);
		}
	}

	/**
	 * 演算を行い、結果を新しい AtomicNumber で返す。
	 * 
	 * @param op
	 *            「++」「--」の単項演算および「+」などの加減算
	 * @param left
	 *            第一引数
	 * @param right
	 *            第二引数
	 * @return 演算結果
	 */
	public static Number calculate(final String op, final Object left,
			final Object right) {
		// Builds a new AtomicNumber from the result; neither operand is changed.
		return new AtomicNumber(calculate(op, NumHelper.doubleValue(left),
				NumHelper.doubleValue(right)));
	}

	/**
	 * Turns the stored result of a post-increment or post-decrement back into the value before it,
	 * assuming a step of 1: for "+-" a stored 6 is returned as 5, for "-+" a stored 4 is returned
	 * as 5. Other operators return the value unchanged.
	 */
	public static double postIncDec(final String op, double value) {
		if ("+-".equals(op)) // a++(加算前の値を返す)
			value -= 1.0;
		else if ("-+".equals(op)) // a--(減算前の値を返す)
			value += 1.0;
		return value;
	}

	public double calculate(final String op, final Object right) {
		double expect, update;
		Double old;
		final double value = NumHelper.doubleValue(right);
		// '=' skips the retry loop because its result does not depend on the current value.
		if ('=' == op.charAt(0)) {
			setAtom(value);
			return value;
		}
		// Stores the update only if the value is still the one it was computed from, else retries.
		do {
			// compareAndSet compares references, so it is given the very Double object read here;
			// a freshly boxed equal value would not match.
			expect = (old = atom.get()).doubleValue();
			update = calculate(op, expect, value);
		} while (!atom.compareAndSet(old, update));
		return (postIncDec(op, update));
	}

	public Object getAtom() {
		return NumHelper.normalise(atom.get());
	}

	public void setAtom(final Object value) {
		atom.set(NumHelper.doubleValue(value));
	}

	public final double doubleValue() {
		return NumHelper.doubleValue(getAtom());
	}

	public final float floatValue() {
		return (float) doubleValue();
	}

	/**
	 * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
	 */
	public final int intValue() {
		return (int) doubleValue();
	}

	public final long longValue() {
		return (long) doubleValue();
	}

	public String toString() {
		return getAtom().toString();
	}

	public int compareTo(final Object right) {
		return Double.compare(NumHelper.doubleValue(getAtom()),
				NumHelper.doubleValue(right));
	}

	/**
	 * Equality is numeric: any right whose NumHelper.doubleValue equals the held value compares
	 * equal.
	 */
	public boolean equals(Object right) {
		return compareTo(right) == 0;
	}

	/**
	 * Indexes the string form from toString; an index outside it throws
	 * StringIndexOutOfBoundsException.
	 */
	public Character getAt(Object key) {
		return toString().charAt(NumHelper.intValue(key));
	}

	/**
	 * A non-empty value is inserted at position p and an empty one deletes the character at p; if
	 * the string form is "12", putAt(1, "5") stores 152. The edited text must parse as a double or
	 * NumberFormatException is thrown.
	 */
	public synchronized void putAt(final Object key, final Object value) {
		final int p = NumHelper.intValue(key);
		final String x = value.toString();
		final StringBuilder sb = new StringBuilder(toString());
		if (!x.isEmpty())
			sb.insert(p, x);
		else
			sb.deleteCharAt(p);
		setAtom(Double.parseDouble(sb.toString()));
	}

	/**
	 * "++" starts with '+', so calculate adds 1; the same object is returned.
	 */
	public Number next() {
		calculate("++", DoubleOne);
		return this;
	}

	public Number previous() {
		calculate("--", DoubleOne);
		return this;
	}

	public Number plus(final Object value) {
		calculate("+", value);
		return this;
	}

	public Number minus(final Object value) {
		calculate("-", value);
		return this;
	}

	public Number multiply(final Object value) {
		calculate("*", value);
		return this;
	}

	public Number div(final Object value) {
		calculate("/", value);
		return this;
	}

	public Number mod(final Number value) {
		calculate("%", value);
		return this;
	}

	public Number power(final Number value) {
		calculate("**", value);
		return this;
	}

	/**
	 * 左シフト演算。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number leftShift(final Number value) {
		calculate("<<", value);
		return this;
	}

	/**
	 * 右シフト演算。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number rightShift(final Number value) {
		calculate(">>", value);
		return this;
	}

	/**
	 * 符号なし右シフト演算。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number rightShiftUnsigned(final Number value) {
		calculate(">>>", value);
		return this;
	}

	/**
	 * 論理積。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number and(final Number value) {
		calculate("&", value);
		return this;
	}

	/**
	 * 論理和。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number or(final Number value) {
		calculate("|", value);
		return this;
	}

	/**
	 * 排他的論理和。
	 * 
	 * @param value
	 *            値
	 * @return 演算結果
	 */
	public Number xor(final Number value) {
		calculate("^", value);
		return this;
	}

	/**
	 * ビット補数。
	 * 
	 * @return 演算結果
	 */
	public Number bitwiseNegate() {
		// '~' ignores its right operand, so DoubleOne only fills the parameter.
		calculate("~", DoubleOne);
		return this;
	}
}

/*
 * An ArrayList with helpers that join its elements into a string, or hand off its contents while
 * emptying itself.
 */
package plus.lex;

import java.util.ArrayList;

public final class LexArray<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
	/**
	 * Joins the elements with sep between start and end; an empty list yields start followed by
	 * end.
	 */
	public String mkString(final String start, final String sep, final String end) {
		final StringBuilder sb = new StringBuilder(start);
		for (final E x: this) {
			sb.append(x);
			sb.append(sep);
		}
		if (!isEmpty()) {
			sb.setLength(sb.length()-sep.length());
		}
		sb.append(end);
		return sb.toString();
	}
	/**
	 * Copies the elements as strings, then clears the list.
	 */
	public String[] moveArray() {
		final String[] arr = new String[super.size()];
		for (int i=0; super.size()>i; i++) {
			arr[i] = (String)this.get(i);
		}
		super.clear();
		return arr;
	}
	public LexArray<E> moveList() {
		final LexArray<E> arr = cloneList();
		super.clear();
		return arr;
	}
    public LexArray<E> cloneList() {
        return (LexArray)clone();
	}
}

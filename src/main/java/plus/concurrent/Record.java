/*
 * Keeps the current record as one array: index 0 is $0 and indexes 1..n are the fields, held in an
 * AtomicStampedReference whose stamp is 1 after a field write and 0 once $0 matches the fields.
 * Writing $0 splits it into fields; writing a field copies the array and sets the stamp, and the
 * next read of $0 rejoins the fields with OFS. Both paths retry on a failed compare-and-set, and
 * put brings NF into line with the array length.
 */
package plus.concurrent;

import java.util.concurrent.atomic.AtomicStampedReference;

import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.util.NumHelper;

/**
 * レコード（$0）とフィールドを保持する。
 *
 */
public final class Record implements ArrayAccessor<Object, Object> {
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private final AtomicStampedReference<Object[]> atom;

	public Record() {
		atom = new AtomicStampedReference<Object[]>(EMPTY_STRING_ARRAY, 0);
	}

	/**
	 * Fields come from RunHelper.split2Array; $0 keeps the value as written, through
	 * NumHelper.toStringNumber, rather than the joined fields.
	 */
	private static Object[] rebuild(final Object value) {
		final String x = RunHelper.toString(null, value);
		final String[] a = RunHelper.split2Array(x, null);
		final int len = a.length;
		final Object[] arr = new Object[len + 1];
		for (int i = 0; len > i; i++)
			arr[i + 1] = NumHelper.toStringNumber(a[i]);
		arr[0] = NumHelper.toStringNumber(value);
		return arr;
	}

	/**
	 * Joins fields 1..n with OFS, formatting each with CONVFMT; with no fields $0 becomes "".
	 */
	private static Object rebuild(final Object[] arr) {
		final int len = arr.length;
		if (1 < len) {
			final String ofs = BuiltInVar.OFS.toString();
			final String convfmt = BuiltInVar.CONVFMT.toString();
			final StringBuilder sb = new StringBuilder();
			for (int i = 1; len > i; i++) {
				final String x = RunHelper.toString(convfmt, arr[i]);
				if (1 < i)
					sb.append(ofs);
				sb.append(x);
			}
			return NumHelper.toStringNumber(sb.toString());
		} else
			return "";
	}

	private static int arrayKey(final Object index) {
		return (index instanceof Number ? ((Number) index).intValue() : NumHelper
				.intValue(index));
	}

	private synchronized Object get(final int index) {
		final int[] holder = new int[1];
		while (true) {
			final Object[] record = atom.get(holder);
			final int reclen = record.length;
			// NF may have been set since the last write, so the array is resized to NF+1 (a
			// negative NF counts as 0) before $0 is rebuilt: with fields a b c and NF set to 2, $0
			// becomes a, OFS, b.
			final int len = Math.max(BuiltInVar.NF.intValue(), 0) + 1;
			if (index == 0
					&& (holder[0] != 0 || reclen != len)) {
				final Object[] arr = new Object[len];
				System.arraycopy(record, 0, arr, 0,
						Math.min(reclen, len));
				arr[0] = rebuild(arr);
				// Resetting the stamp to 0 marks $0 as current; if another write got in first, the
				// loop reads again.
				if (!atom.compareAndSet(record, arr, holder[0], 0))
					continue;
				return arr[0];
			}
			// A field past the end of the array reads as "".
			return (reclen > index ? record[index] : "");
		}
	}

	private void put(final int index, final Object value) {
		final int[] holder = new int[1];
		while (true) {
			final Object[] record = atom.get(holder);
			Object[] arr = null;
			boolean isModRecord = false;
			if (index == 0)
				arr = rebuild(value);
			else {
				final int len = Math.max(BuiltInVar.NF.intValue(), 0) + 1;
				// A write past NF grows the array: with NF 3, writing $5 gives length 6 with $4
				// null, and NF becomes 5.
				arr = new Object[Math.max(len, index + 1)];
				System.arraycopy(record, 0, arr, 0,
						Math.min(record.length, arr.length));
				isModRecord = true;
				arr[index] = value;
			}
			if (atom.compareAndSet(record, arr, holder[0], isModRecord ? 1 : 0)) {
				// Repeats until NF matches the length of the array stored now, in case another
				// write replaced it between the swap and the NF update.
				for (int nf = -1; nf != BuiltInVar.NF.intValue();) {
					nf = atom.getReference().length - 1;
					BuiltInVar.NF.put(nf);
				}
				return;
			}
		}
	}

	public String toString() {
		return get(0).toString();
	}

	public Object getAt(final Object index) {
		return get(arrayKey(index));
	}

	public void putAt(final Object index, final Object value) {
		final Object x = NumHelper.toStringNumber(value);
		put(arrayKey(index), x);
	}
}

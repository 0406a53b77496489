package plus.util;

import java.util.Arrays;

final public class Debug {
	private Debug() {}

	/**
	 * The value with its class for error messages, e.g. "[a, 1] [Ljava.lang.Object;".
	 */
	static public String objectOf(Object x) {
		if (x == null)
			return "null";
		final String s = (x instanceof Object[]) ? Arrays.deepToString((Object[])x) : x.toString();
		return s + " " + x.getClass().getName();
	}
}

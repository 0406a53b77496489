/*
 * Builds the AWK ARGV array from the command-line arguments and hands out input file names from it
 * in order. The constructor runs parse, which puts "-" at index 0, applies -F, -v and -D options
 * (and their long forms) seen before a "--" argument, and appends every other argument; ARGC,
 * ARGIND and FILENAME are then reset. next later walks the entries from ARGIND and applies
 * name=value entries through invoke as it reaches them, so assignments take effect between files.
 */
package plus.concurrent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.BiAccessor;
import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.util.Escape;
import plus.util.NumHelper;

/**
 * ARGV の配列実装。
 *
 */
public final class Argument extends FutureMap<Integer, Object> {
	public static final String USAGE = "AWK~Plus [Script] [Options] [Args]\n"
			+ "Options:\n"
			+ "  -F val\tフィールドセパレータ、初期値は空白とタブ\n"
			+ "  -v var = val\t実行前に変数値を代入\n"
			+ "  var = val\tコマンドラインで指定したファイルオープン時に代入\n";

	private static final long serialVersionUID = 1L;

	/**
	 * Each row pairs an option prefix with the letter that picks its action in parse: F sets FS, v
	 * runs a name=value assignment, D sets a Java system property. Rows are tried in order, and an
	 * argument may abbreviate a prefix, so "--as" matches "--assign=".
	 */
	private static final String[][] ARGV_OPTS = { { "-D", "D" },
			{ "-F", "F" }, { "--field-separator=", "F" }, { "-v", "v" },
			{ "--assign=", "v" } };
	/**
	 * Passed to Reflection.has as the argument shape of a one-parameter setter; nothing here
	 * writes its single slot.
	 */
	private static final Object[] ONE_OBJECT_ARRAY = new Object[1];
	/**
	 * Matches text that starts with an identifier, optional spaces and '=', such as "n=3" or "x_1
	 * =a"; next uses it to tell assignments from file names.
	 */
	private static final Pattern rxASSIGN_PAT = Pattern
			.compile("^[A-Za-z_$][\\w$]*[\\s]*=");
	/**
	 * Captures a value wrapped in quote characters: group 2 is the inner text, and groups 1 and 3
	 * are compared so "'a'" is accepted but a mixed pair is rejected.
	 */
	private static final Pattern QUOTE_STRING = Pattern
			.compile("^([\"'])(.*)([\"'])$");

	private final Object owner;
	/**
	 * Set once next has returned anything, so the "-" fallback for standard input is given only on
	 * the first call.
	 */
	private boolean hasInput;

	/**
	 * コマンドライン引数の処理を行う。
	 * 
	 * @param args
	 *            main の引数
	 * @param owner
	 *            オブジェクト
	 */
	public Argument(final String[] args, final Object owner) {
		// Sized for the arguments; parse adds index 0 and adds at most one entry per argument, so
		// ARGC ends up at most args.length + 1.
		super(args.length);
		this.owner = owner;
		parse(args);
		// ARGC counts every stored entry including the "-" at index 0; ARGIND 0 makes the first
		// next scan start at index 1.
		BuiltInVar.ARGC.put(super.size());
		BuiltInVar.ARGIND.put(0);
		BuiltInVar.FILENAME.put("");
	}

	/**
	 * Splits at the first '=' and trims only the name: "a='x y'" gives {"a", "x y"}, while "a=
	 * 'x'" keeps the leading space and so keeps its quotes. A missing '=' or one at position 0
	 * throws.
	 */
	private static String[] splitVar(final String var) {
		final int i = var.indexOf('=');
		if (i < 1)
			throw new IllegalArgumentException("'=' Is required: " + var);
		final String name = var.substring(0, i).trim();
		String value = var.substring(i + 1);
		final Matcher m = QUOTE_STRING.matcher(value);
		if (m.matches()) {
			value = m.group(2);
			if (!getValue(m.group(1)).equals(m.group(3)))
				throw new IllegalArgumentException("The quotes are not paired: "
						+ var);
		}
		return new String[] { name, value };
	}

	/**
	 * Used for -D, so "-Dkey=val" sets the Java system property key to val.
	 */
	private static void setProperty(final String var) {
		final String[] a = splitVar(var);
		System.setProperty(a[0], a[1]);
	}

	/**
	 * Converts the value with Escape.outputFilter and NumHelper.toStringNumber, then stores it in
	 * the first target found: a built-in variable, a setter on owner, or a global. An empty FS
	 * value becomes a single space.
	 */
	private void invoke(final String var) {
		final String[] a = splitVar(var);
		String name = a[0];
		final String value = a[1];
		Object val = NumHelper.toStringNumber(Escape.outputFilter(value));
		if ("FS".equals(name) && a[1].isEmpty())
			val = " ";
		// For the name "debug" the setter called is "setDebug", given val as its only argument.
		final BuiltInVar x = BuiltInVar.forName(name);
		if (null != x)
			x.put(val);
		else if (Reflection.has(owner, name, ONE_OBJECT_ARRAY))
			Reflection.invoke(owner,
					(name = "set" + name.substring(0, 1).toUpperCase()
							+ name.substring(1)), new Object[] { val });
		else
			// グローバル変数として設定する
			BiAccessor._GLOBALS(name, val);
	}

	/**
	 * Appends at index size(), converting numeric-looking text through NumHelper.toStringNumber.
	 */
	private void append(final String x) {
		super.putAt(super.size(), NumHelper.toStringNumber(x));
	}

	private void parse(final String[] args) {
		append("-");
		boolean hasOptions = true;
		for (int idx = 0, len = args.length; len > idx; idx++) {
			final String arg = args[idx];
			// Empty strings and the two-character quoted empties '' and "" become "" entries,
			// which next skips.
			if (arg.isEmpty() || "''".equals(arg) || "\"\"".equals(arg)) {
				append("");
				continue;
			}
			if ('-' == arg.charAt(0)) {
				final StringBuilder sb = new StringBuilder(arg);
				if (hasOptions) {
					// After "--", arguments that start with '-' are stored as plain entries
					// instead of options.
					if ("--".equals(arg)) {
						hasOptions = false;
						continue;
					}
					// 識別子の先頭が一致するかチェックする。
					for (String[] argopt : ARGV_OPTS) {
						final String opt = argopt[0];
						// p counts matching characters past the leading '-'. A row matches when
						// the last option character compared is not '-': "-Fx" against "-F" stops
						// at p=2 on 'F' and matches with value "x", while "-x" fails every row and
						// is kept as an entry.
						int p = 1;
						while (p < opt.length() && p < sb.length()
								&& opt.charAt(p) == sb.charAt(p))
							p++;
						if ('-' != opt.charAt(p - 1)) {
							final char optchr = argopt[1].charAt(0);
							// 空白および区切りをスキップ
							while (p < sb.length()
									&& Character.isWhitespace(sb.charAt(p)))
								p++;
							// 次の要素が'-'から始まらない場合は値として取得
							if (sb.length() <= p // 値が付いていない
									&& idx + 1 < args.length // まだ要素がある
									&& (args[idx + 1].isEmpty()
											|| '-' != args[idx + 1].charAt(0))) { // '-'から始まらない
								// For the arguments "-F" ":" the colon is appended here and
								// skipped by idx++, giving FS=":"; with "-F" as the last argument
								// the value is "" and invoke turns it into a single space.
								sb.append(args[idx + 1]); // 値
								idx++;
							}
							// オプションの値、オプションから値を切り離す。
							final String val = sb.substring(p);
							if ('F' == optchr) {
								invoke("FS=" + val); // 設定
							} else if ('v' == optchr) {
								invoke(val); // 設定
							} else // 'D' == optchr
								setProperty(val);
							// Clearing the builder marks the argument as consumed, so the check
							// below does not append it.
							sb.setLength(0);
							break;
						} // else -> continue
					}
				} // else -> hasOptions == false
				if (sb.length() > 0)
					append(arg);
			} else {
				if (rxASSIGN_PAT.matcher(arg).find())
					append(arg);
				else
					append(arg);
			}
		}
	}

	/**
	 * ARGV の値を取り出す。
	 */
	public Object next() {
		// Skips empty entries and applies name=value entries as it passes them. It returns the
		// first other entry, or "" once ARGC is reached; "-" (standard input) when no entry was
		// ever returned.
		final int argc = BuiltInVar.ARGC.intValue();
		// ARGIND holds the index last returned, so scanning resumes just after it; ARGC is read on
		// each call, so the current ARGC bounds the scan.
		int i = BuiltInVar.ARGIND.intValue();
		Object x = "";
		while (argc > ++i) {
			x = super.getAt(i);
			final String file = x.toString();
			if (file.isEmpty())
				continue;
			// Assignments are applied in order as they are passed: with ARGV {"-", "n=1", "f"} the
			// first call sets n and then returns "f".
			if (rxASSIGN_PAT.matcher(file).find()) {
				invoke(file);
				x = "";
			} else
				break;
		}
		if (!hasInput && x.toString().isEmpty()) {
			x = "-";
			// With ARGV {"-", "n=1"}, the first call applies n=1 and returns "-"; setting ARGIND
			// to the last index makes the second call find nothing and return "".
			i = argc - 1;
		}
		hasInput = true;
		BuiltInVar.ARGIND.put(i);
		BuiltInVar.FILENAME.put(x);
		return x;
	}

	/**
	 * Number keys are truncated with intValue (1.7 gives 1) and other keys go through
	 * NumHelper.intValue, so every entry is held under an Integer key.
	 */
	public Integer arrayKey(final Object index) {
		return index instanceof Number ? ((Number) index).intValue()
				: NumHelper.intValue(index);
	}

	/**
	 * Maps null to "" so the quote comparison in splitVar never calls equals on null.
	 */
	private static String getValue(final String value) {
		return (null != value ? value : "");
	}
}

/*
 * Tracks type flags for names while a script is parsed, using static maps for predefined
 * variables, globals, function names, locals and names visible from enclosing scopes. Lookups
 * search functions, then locals, closure names, globals and predefined names. startLocal and
 * startBlock save CLOSURE and LOCAL on stacks, and endLocal and endBlock restore them, so the
 * calls must come in nested pairs. startLocal(name) also pushes a function id that endLocal(name)
 * must match. A name mapped to T26NIL is known but has no type yet, and setType fills that in once
 * and afterwards only ORs in flags.
 */
package plus.lex;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * 型テーブル.
 */
public final class Symbols {
	/**
	 * The untyped marker: cleanGlobal drops entries holding it, and setTypeImpl replaces it with
	 * the first type it is given.
	 */
	private static final int DEFAULT = Flags.T26NIL;
	private static final Integer DEFAULT_INT = Flags.T26NIL;
	/**
	 * Shared static switch read by createType: new names go to LOCAL when true and to GLOBAL when
	 * false.
	 */
	private static boolean isLocalDefMode;

	/**
	 * CLOSURE holds names from enclosing scopes. A LOCAL entry with the same name takes
	 * precedence, as isClosure and serch show.
	 */
	private static final Map<String, Integer>	CLOSURE			= new HashMap<>();
	private static final Map<String, Integer>	FUNCTIONS		= new HashMap<>();
	private static final Map<String, Integer>	GLOBAL			= new HashMap<>();
	private static final Map<String, Integer>	LOCAL			= new HashMap<>();
	private static final Map<String, Integer>	PREDEF			= new HashMap<>();
	/**
	 * Each start call pushes copies of CLOSURE and LOCAL here, and the matching end call pops them
	 * back, so the stacks stay in step.
	 */
	private static final Stack<Map<String, Integer>>	STACK_CLOSURE	= new Stack<>();
	private static final Stack<String>			STACK_FUNCTIONID= new Stack<>();
	private static final Stack<Map<String, Integer>>	STACK_LOCAL		= new Stack<>();

	static {
		// createType never adds these names to LOCAL or GLOBAL, so lookups keep finding the
		// predefined type.
		PREDEF.put("$",				Flags.T16ARRAY | Flags.T09STNUM);
		PREDEF.put("ARGC",			Flags.T03INT);
		PREDEF.put("ARGIND",		Flags.T03INT);
		PREDEF.put("ARGV",			Flags.T16ARRAY | Flags.T09STNUM);
		PREDEF.put("CONVFMT",		Flags.T07STR);
		PREDEF.put("ENVIRON",		Flags.T16ARRAY | Flags.T07STR);
		PREDEF.put("ERRNO",			Flags.T07STR);
		PREDEF.put("FIELDWIDTHS",	Flags.T07STR);
		PREDEF.put("FILENAME",		Flags.T09STNUM);
		PREDEF.put("FNR",			Flags.T03INT);
		PREDEF.put("FS",			Flags.T07STR);
		PREDEF.put("IGNORECASE",	Flags.T03INT);
		PREDEF.put("NF",			Flags.T03INT);
		PREDEF.put("NR",			Flags.T03INT);
		PREDEF.put("OFMT",			Flags.T07STR);
		PREDEF.put("OFS",			Flags.T07STR);
		PREDEF.put("ORS",			Flags.T07STR);
		PREDEF.put("RLENGTH",		Flags.T03INT);
		PREDEF.put("RS",			Flags.T07STR);
		PREDEF.put("RSTART",		Flags.T03INT);
		PREDEF.put("RT",			Flags.T07STR);
		PREDEF.put("SUBSEP",		Flags.T07STR);
		PREDEF.put("PROCINFO",		Flags.T16ARRAY | Flags.T11ANY);
		PREDEF.put("RESULT",		Flags.T11ANY);
		PREDEF.put("true",			Flags.T02BOOL);
		PREDEF.put("false",			Flags.T02BOOL);
		PREDEF.put("null",			Flags.T11ANY);
	}

	private Symbols() {
	}

	/**
	 * Returns a name-sorted copy of the globals that have a type, leaving out untyped entries;
	 * GLOBAL itself is not changed.
	 */
	public static Map<String, Integer> cleanGlobal() {
		final Map<String, Integer> map = new TreeMap<>();
		for (final Map.Entry<String, Integer> entry : GLOBAL.entrySet()) {
			final Integer value = entry.getValue();
			if (DEFAULT != value.intValue()) {
				map.put(entry.getKey(), value);
			}
		}
		return map;
	}

	public static void clearGlobal() {
		GLOBAL.clear();
	}

	/**
	 * Adds an unseen name as untyped. In local mode a local may shadow a global or function name
	 * but not a predefined one; in global mode, function names are skipped too.
	 */
	public static void createType(final String name) {
		if (isLocalDefMode) {
			if (!LOCAL.containsKey(name) && !PREDEF.containsKey(name)) {
				LOCAL.put(name, DEFAULT_INT);
			}
		} else {
			if (!GLOBAL.containsKey(name) && !PREDEF.containsKey(name) && !FUNCTIONS.containsKey(name)) {
				GLOBAL.put(name, DEFAULT_INT);
			}
		}
	}

	public static void endBlock() {
		endLocal();
	}

	/**
	 * Restores the scope saved by the matching start call. If nothing was saved, Stack.pop throws
	 * EmptyStackException.
	 */
	private static void endLocal() {
		CLOSURE.clear();
		CLOSURE.putAll(STACK_CLOSURE.pop());
		LOCAL.clear();
		LOCAL.putAll(STACK_LOCAL.pop());
	}

	/**
	 * The scope is restored before the id check, so a mismatch throws IllegalStateException naming
	 * the popped id with the scope already ended. Returns the enclosing function's name, or "" at
	 * top level.
	 */
	public static String endLocal(final String name) {
		endLocal();
		final String popped = STACK_FUNCTIONID.pop();
		if (!name.equals(popped)) {
			throw new IllegalStateException(popped);
		}
		return STACK_FUNCTIONID.isEmpty() ? "" : STACK_FUNCTIONID.peek();
	}

	@SafeVarargs
	private static Map<String, Integer> find(final String key, final Map<String, Integer>... maps) {
		for (final Map<String, Integer> map : maps) {
			if (map.containsKey(key)) {
				return map;
			}
		}
		return null;
	}

	public static boolean findType(final String name) {
		// serch returns -1 for an unknown name.
		return -1 != serch(name);
	}

	/**
	 * On an unknown name, dumps every table to stderr before throwing.
	 */
	public static int getType(final String name) {
		final int type = serch(name);
		if (-1 == type) {
			dump();
			throw new IllegalStateException("UNDEFINED: '" + name + "'");
		}
		return type;
	}

	public static boolean isAtomic(final String name) {
		// Looks only in LOCAL, CLOSURE and GLOBAL, so functions and predefined names give false.
		final Map<String, Integer> symbolsTable = find(name, LOCAL, CLOSURE, GLOBAL);
		return null != symbolsTable && Flags.isAtomic(symbolsTable.get(name).intValue());
	}

	public static boolean isClosure(final String name) {
		// True only for a name from an enclosing scope that no local shadows.
		return CLOSURE.containsKey(name) && !LOCAL.containsKey(name);
	}

	public static boolean isGlobal(final String name) {
		return GLOBAL.containsKey(name);
	}

	public static boolean isIntPredefVar(final String name) {
		return PREDEF.containsKey(name) && Flags.isInteger(PREDEF.get(name).intValue());
	}

	public static boolean isLocal(final String name) {
		return LOCAL.containsKey(name);
	}

	public static boolean isPredef(final String name) {
		return PREDEF.containsKey(name);
	}

	public static boolean isStringPredef(final String name) {
		return PREDEF.containsKey(name) && Flags.isString(PREDEF.get(name).intValue());
	}

	/**
	 * Overwrites the stored type outright, unlike setType, which merges.
	 */
	public static void markGlobal(final String name, final int type) {
		GLOBAL.put(name, Integer.valueOf(type));
	}

	public static void markLocal(final String name, final int type) {
		LOCAL.put(name, Integer.valueOf(type));
	}

	/**
	 * Back to untyped so the next setType stores a fresh type; assignType uses this to replace a
	 * return type with a merged one.
	 */
	public static void resetFunctionType(final String name) {
		FUNCTIONS.put(name, DEFAULT_INT);
	}

	public static void resetLocalType(final String name) {
		LOCAL.put(name, DEFAULT_INT);
	}

	/**
	 * Search order makes a function name win over a local of the same name, and a local win over
	 * closure, global and predefined entries.
	 */
	private static int serch(final String name) {
		final Map<String, Integer> domainTable = find(name, FUNCTIONS, LOCAL, CLOSURE, GLOBAL, PREDEF);

		return null == domainTable ? -1 : domainTable.get(name).intValue();
	}

	public static void setLocalDefMode(final boolean enabled) {
		isLocalDefMode = enabled;
	}

	/**
	 * Only FUNCTIONS, LOCAL and GLOBAL entries are updated. A name found only in CLOSURE or PREDEF
	 * returns its stored type unchanged, and an unknown name throws through getType.
	 */
	public static int setType(final String name, final int type, final int orType) {
		if (FUNCTIONS.containsKey(name)) {
			return setTypeImpl(name, type, orType, FUNCTIONS);
		}

		if (LOCAL.containsKey(name)) {
			return setTypeImpl(name, type, orType, LOCAL);
		}

		if (GLOBAL.containsKey(name)) {
			return setTypeImpl(name, type, orType, GLOBAL);
		}

		return getType(name);
	}

	/**
	 * Example: old untyped, type T03INT, orType T20ASSIGN gives T03INT|T20ASSIGN, which is stored.
	 * If old is typed, type is ignored and only orType is added. If old and type are both untyped,
	 * the result stays untyped and nothing is stored.
	 */
	private static int setTypeImpl(final String name, final int type, final int orType, final Map<String, Integer> symbolsTable) {
		final int old = symbolsTable.get(name).intValue();
		int result = DEFAULT == old ? type : old;
		if (DEFAULT != result) {
			result |= orType;

			if (old != result) {
				symbolsTable.put(name, Integer.valueOf(result));
			}
		}
		return result;
	}

	/**
	 * LOCAL is kept, so the block sees and adds to the current locals, but its saved copy is
	 * restored at endBlock, so names added inside the block disappear.
	 */
	public static void startBlock() {
		STACK_CLOSURE.push(new HashMap<>(CLOSURE));
		CLOSURE.putAll(LOCAL);
		STACK_LOCAL.push(new HashMap<>(LOCAL));
	}

	/**
	 * Same as startBlock, except that LOCAL is cleared: the new function starts with no locals and
	 * sees the outer ones only through CLOSURE.
	 */
	private static void startLocal() {
		STACK_CLOSURE.push(new HashMap<>(CLOSURE));
		CLOSURE.putAll(LOCAL);
		STACK_LOCAL.push(new HashMap<>(LOCAL));
		LOCAL.clear();
	}

	/**
	 * Registers the function name as untyped the first time it is seen; a type it already has is
	 * kept.
	 */
	public static String startLocal(final String name) {
		startLocal();
		STACK_FUNCTIONID.push(name);
		if (!FUNCTIONS.containsKey(name)) {
			FUNCTIONS.put(name, DEFAULT_INT);
		}
		return name;
	}

	public static void dump() {
		System.err.println("## Symbols ##\n"
				+	"# FUNCTIONS."		+ FUNCTIONS
				+ "\n# PREDEF."			+ PREDEF
				+ "\n# GLOBAL." 		+ GLOBAL
				+ "\n# CLOSURE." 		+ CLOSURE
				+ "\n# LOCAL." 			+ LOCAL);
		System.err.flush();
	}
}

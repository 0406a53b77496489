/*
 * Maps type names written in annotations to type flags. TypeHelper.optType checks hasVarType
 * before calling getVarType and uses T13OBJ for names that are not in the table. The table is
 * filled once in the static block and nothing in the class changes it afterwards.
 */
package plus.lex;

import java.util.HashMap;
import java.util.Map;

/**
 * 型変換テーブル (Groovy).
 */
public final class TypeForGroovy {
	/**
	 * Keys are matched exactly and are case-sensitive, so "Integer" and "int" are separate entries
	 * that map to the same flag.
	 */
	private static final String	T1NUMBER		= "Number";
	private static final String	T2DOUBLE		= "Double";
	private static final String	T2FLOAT			= "Float";
	private static final String	T3INTEGER		= "Integer";
	private static final String	T3LONG			= "Long";
	private static final String	TALIST			= "List";
	private static final String	TAMAP			= "Map";
	private static final String	TARRAY			= "AtomicArray";
	private static final String	TATOMAP			= "AtomicMap";
	private static final String	TBOOLEAN		= "Boolean";
	private static final String	TOBJECT			= "Object";
	private static final String	TSTRING			= "String";
	private static final String	TVOID			= "Void";
	private static final String	TXFUNCTION		= "Function";
	private static final String	TXREFERENCE		= "Reference";
	private static final String	TZCLASS			= "Class";
	private static final String	TZSTRNUM		= "StrNum";
	private static final Map<String, Integer> VAR_TYPES	= new HashMap<>();

	static {
		VAR_TYPES.put(T1NUMBER,					Flags.T01NUM);
		VAR_TYPES.put(T2DOUBLE,					Flags.T06DBL);
		VAR_TYPES.put(T2FLOAT, 					Flags.T05FLOAT);
		VAR_TYPES.put(T3INTEGER,				Flags.T03INT);
		VAR_TYPES.put(T3LONG,					Flags.T04LONG);
		// Map, List, AtomicArray and AtomicMap all give T16ARRAY|T11ANY, so these four names
		// produce the same type flags.
		VAR_TYPES.put(TAMAP,					Flags.T16ARRAY | Flags.T11ANY);
		VAR_TYPES.put(TALIST,					Flags.T16ARRAY | Flags.T11ANY);
		VAR_TYPES.put(TARRAY,					Flags.T16ARRAY | Flags.T11ANY);
		VAR_TYPES.put(TATOMAP,					Flags.T16ARRAY | Flags.T11ANY);
		VAR_TYPES.put(TBOOLEAN,					Flags.T02BOOL);
		VAR_TYPES.put(TOBJECT,					Flags.T13OBJ);
		VAR_TYPES.put(TSTRING,					Flags.T07STR);
		VAR_TYPES.put(TVOID,					Flags.T00VOID);
		VAR_TYPES.put(TXFUNCTION,				Flags.T17FVAL);
		VAR_TYPES.put(TXREFERENCE,				Flags.T18REF);
		VAR_TYPES.put(TZCLASS,					Flags.T10CLAZ);
		VAR_TYPES.put(TZSTRNUM,					Flags.T09STNUM);
		// LowerCaseVariant
		VAR_TYPES.put("boolean",				Flags.T02BOOL);
		VAR_TYPES.put("double",					Flags.T06DBL);
		VAR_TYPES.put("float", 					Flags.T05FLOAT);
		VAR_TYPES.put("int",					Flags.T03INT);
		VAR_TYPES.put("long",					Flags.T04LONG);
	}

	private TypeForGroovy() {
	}

	/**
	 * An unknown name makes get return null and intValue throw NullPointerException, so call
	 * hasVarType first.
	 */
	public static int getVarType(final String name) {
		return VAR_TYPES.get(name).intValue();
	}

	public static boolean hasVarType(final String name) {
		return VAR_TYPES.containsKey(name);
	}
}

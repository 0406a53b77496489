package plus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plus.concurrent.Argument;
import plus.runtime.BuiltInVar;
import plus.util.Compare;
import plus.util.NumHelper;
import plus.variable.Frame;

public class BiAccessor{

	public static final Frame _VARIABLES = Frame.getInstance();

	/**
	 * The command-line arguments of the current run, set by _newArgs.
	 */
	protected static Argument ARGV;

	/**
	 * Open ranges of `p1, p2` patterns, keyed by the range id.
	 */
	private static final Map<String, Object> P2P = new ConcurrentHashMap<>();

	/**
	 * null, an empty string and an empty array are nil.
	 */
	public static boolean isNil(Object x){
		return (x == null)
			|| ((x instanceof CharSequence) && 0 == ((CharSequence)x).length())
			|| ((x instanceof Object[]) && 0 == ((Object[])x).length);
	}

	public static boolean exists(Object x){ return ! isNil(x); }

	/**
	 * Puts into Frame.GLOBALS, which no run clears.
	 */
	public static Object _GLOBALS(String name, Object value){
		Frame.GLOBALS.put(name, value);
		return value;
	}

	public static Argument _newArgs(String[] args, Object owner){
		ARGV = new Argument(args, owner);
		BuiltInVar.ARGV.put(ARGV);
		return ARGV;
	}

	public static boolean _p2p(String id, Object start, Object end){
		return Compare.compareToPattern(P2P, id, Compare.boolValue(start), Compare.boolValue(end));
	}

	public static int _int(Object x){ return NumHelper.intValue(x); }
	public static long _long(Object x){ return (long)NumHelper.doubleValue(x); }
	public static float _float(Object x){ return (float)NumHelper.doubleValue(x); }
	public static double _double(Object x){ return NumHelper.doubleValue(x); }
}

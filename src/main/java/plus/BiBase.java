/*
 * Static built-in functions for an awk-like runtime. They cover random numbers and time, regex
 * substitution and splitting, array sorting and math, plus helpers that callers use for
 * concatenation, conditions, membership tests, subscripts, reflection, iteration and assertions.
 * Most calls are handed on to RunHelper, RegExp, Compare, NumHelper or Reflection. The random
 * generator and its seed are shared static state that srand replaces.
 */
package plus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;
import plus.util.Compare;
import plus.util.NumHelper;

public class BiBase extends BiAccessor{

	/**
	 * Last seed set by srand, returned as the old seed by the next srand call; 0.0 until srand
	 * first runs.
	 */
	private static double randomSeed;
	private static Random random = new Random();

	public static double rand(){
		return random.nextDouble();
	}

	/**
	 * With no argument the seed is the current time; otherwise the first argument as a number. The
	 * generator is rebuilt from the seed truncated to long, so srand(3.7) seeds with 3, yet 3.7 is
	 * what the following srand returns.
	 */
	public static double srand(Object ... x){
		double oldseed = randomSeed;
		randomSeed = (x.length == 0) ? systime() : NumHelper.doubleValue(x[0]);
		random = new Random((long)randomSeed);
		return oldseed;
	}

	/**
	 * Seconds since the epoch, keeping milliseconds as the fraction, e.g. 1500 ms gives 1.5.
	 */
	public static double systime(){ return System.currentTimeMillis() * 0.001;}

	/**
	 * No argument gives Date.toString of now. One argument formats the current time. A second
	 * argument is taken in seconds and scaled to milliseconds, e.g. 1.5 gives 1500.
	 */
	public static String strftime(Object ... x){
		if(1 > x.length) return new Date().toString();
		long timestamp;
		if(1 < x.length) timestamp = (long)(NumHelper.numberValue(x[1]).doubleValue() * 1000d);
		else timestamp = System.currentTimeMillis();
		return RunHelper.strftime(x[0].toString(), timestamp);
	}

	public static int system(String x){ return RunHelper.system(x); }

	/**
	 * With no argument this is the length of the whole record $0.
	 */
	public static int length(Object ... args){
		return isNil(args) ? BuiltInVar.$.getAt(0).toString().length()
			: RunHelper.length(args[0]) ;
	}

	public static int gsub(Object ... args){ return RegExp.gsub(args); }
	public static int sub(Object ... args){ return RegExp.sub(args); }
	public static int match(Object s, Object r){ return RegExp.match(s, r); }

	/**
	 * x[1] must be a Map; the unchecked cast fails on anything else.
	 */
	public static int split(Object ... x){
		String s = x[0].toString();
		@SuppressWarnings("unchecked") Map<String, Object> a = (Map<String, Object>)x[1];
		// With no third argument RunHelper applies FS, and its single-space rule.
		if(2 < x.length) { return RunHelper.split(s, a, x[2].toString()); }
		return RunHelper.split(s, a);
	}

	/**
	 * The values go through a TreeSet, so they come out in natural order with duplicates dropped,
	 * and all of them must be mutually comparable.
	 */
	public static int asort(Object ... a){
		Set<?> src = new TreeSet<>(((Map<?, Object>)a[0]).values());
		return asortImpl(src, a);
	}

	public static int asorti(Object ... a){
		Set<?> src = new TreeSet<>(((Map<?, Object>)a[0]).keySet());
		return asortImpl(src, a);
	}

	/**
	 * The target is the second argument when one is given, else the source array itself. Clearing
	 * it is harmless because the sorted copy is already taken. Keys are renumbered "1".."n", e.g.
	 * values {b, a, b} give "1"=a, "2"=b, and the result is 2.
	 */
	private static int asortImpl(Set<?> source, Object ... a){
		@SuppressWarnings("unchecked")
		final Map<String, Object> dest = (Map<String, Object>)((2 > a.length) ? a[0] : a[1]);
		dest.clear();
		int i = 0;
		for(Object x: source) dest.put(Integer.toString(++i), x);
		return source.size();
	}

	public static int abs(int x){ return Math.abs(x); }
	public static double abs(Number x){ return Math.abs(x.doubleValue()); }
	public static double atan2(Number x, Number yy){ return Math.atan2(x.doubleValue(), yy.doubleValue()); }
	public static double cos(Number x){ return Math.cos(x.doubleValue()); }
	public static double exp(Number x){ return Math.exp(x.doubleValue()); }
	public static double log(Number x){ return Math.log(x.doubleValue()); }
	public static double sin(Number x){ return Math.sin(x.doubleValue()); }
	public static double sqrt(Number x){ return Math.sqrt(x.doubleValue()); }

	/**
	 * Euclid's algorithm on int values, e.g. (12,18) goes (18,12), (12,6), (6,0) and returns 6;
	 * gcd(x, 0) returns x.
	 */
	public static int gcd(Number x, Number yy){
		int a = NumHelper.intValue(x);
		int b = NumHelper.intValue(yy);
		int t;
		while(b != 0){ t = a % b; a = b; b = t; }
		return a;
	}

	public static String _cat(Object ... args){
		return RunHelper.concat("", null, args);
	}

	public static boolean _if(Object x){ return Compare.boolValue(x); }

	public static boolean _if(String op, Object left, Object right){
		return Compare.compareTo(op, left, right);
	}

	public static boolean _has(String name){
		return Reflection.hasClass(name);
	}

	public static boolean _has(Object x, String name, Object ... args){
		return Reflection.has(x, name, args);
	}

	/**
	 * Map lookups build the key with _index, so several keys are joined by SUBSEP; any other
	 * container is searched with the first key as a number.
	 */
	public static boolean _in(Object arr, Object ... key){
		if(arr instanceof Map<?, ?>) return Compare.compareIn(arr, _index(key));
		return Compare.compareIn(arr, NumHelper.numberValue(key[0]));
	}

	/**
	 * Both the normalised number and its text are tried, since a key can be stored either way.
	 */
	public static boolean _in(Map<?, ?> arr, Number key){
		final Number x = NumHelper.normalise(key);
		return arr.containsKey(x) || arr.containsKey(x.toString());
	}

	/**
	 * A single number that normalises to Integer or Long becomes its decimal text; any other input
	 * is joined with SUBSEP, and no index gives "".
	 */
	public static String _index(Object ... index){
		if(isNil(index)) return "";
		if(1 == index.length && index[0] instanceof Number){
			final Number num = NumHelper.normalise((Number)index[0]);
			if(num instanceof Integer || num instanceof Long) return num.toString();
		}
		return RunHelper.concat(BuiltInVar.SUBSEP.toString(), null, index);
	}

	public static Object _invoke(Object x, String name, Object ... args){
		return Reflection.invoke(x, name, args);
	}

	public static boolean _is(Object x, String claz){
		return classForName(claz).isInstance(x);
	}

	public static Class<?> classForName(Object x){
		return Reflection.classForName(x);
	}

	/**
	 * A Map yields its keys, as in a for-in loop; unsupported types throw with their class name.
	 */
	public static Iterator<?> iterator(Object a){
		if(a instanceof Iterator) return (Iterator<?>)a;
		if(a instanceof Object[]) return Arrays.asList((Object[])a).iterator();
		if(a instanceof Collection) return ((Collection<?>)a).iterator();
		if(a instanceof Map<?, ?>) return ((Map<?, ?>)a).keySet().iterator();
		throw new IllegalStateException(a.getClass().getName());
	}

	/**
	 * Compares the first two arguments with "=="; any further arguments are printed as extra info.
	 * Strings are quoted in the message, and a first info value of "!" turns a failure into an
	 * AssertionError.
	 */
	public static boolean assertEquals(int lineNumber, Object ... a){
		final boolean bo = BiBase._if("==", a[0], a[1]);
		if(! bo){
			final Object expect = (a[0] instanceof String) ? "'" + a[0] + "'" : a[0];
			final Object actual = (a[1] instanceof String) ? "'" + a[1] + "'" : a[1];
			final Object[] info = Arrays.copyOfRange(a, 2, a.length);
			final String x = isNil(info) ? "" : ' ' + Arrays.toString(info);
			System.err.println(lineNumber + "\tassertEquals " + expect + " : " + actual + x);
			if(exists(info) && info[0].equals("!"))
				throw new AssertionError(a[1].getClass().getName());
		}
		return bo;
	}

	/**
	 * Only Boolean true or a Number whose long value is nonzero passes; 0.5 truncates to 0 and
	 * fails, and any other type fails.
	 */
	public static boolean assertTrue(int lineNumber, Object ... a){
		final Object condition = a[0];
		final boolean bo = (condition instanceof Boolean)
			? (Boolean)condition
			: (condition instanceof Number) ? 0L != ((Number)condition).longValue() : false;
		if(! bo){
			final Object[] info = Arrays.copyOfRange(a, 1, a.length);
			final String x = isNil(info) ? "" : ' ' + Arrays.toString(info);
			System.err.println(lineNumber + "\tassertTrue" + x);
			if(exists(info) && info[0].equals("!"))
				throw new AssertionError(condition.getClass().getName());
		}
		return bo;
	}

}

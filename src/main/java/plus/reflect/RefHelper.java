package plus.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plus.util.NumHelper;

/** Reflective java helper methods. */
final class RefHelper {

  /**
   * Holds 13 entries. A capacity of 19 keeps them under the 0.75 load-factor threshold, so filling
   * never resizes the map.
   */
  private static final int NUMBER_CAPACITY = 19;

  /**
   * NUMBER_TYPES maps in both directions: primitive to wrapper, wrapper to primitive, and Number
   * to itself. boolean and char are absent, so the EXTRACTS filters treat them as non-numeric.
   */
  @SuppressWarnings("unchecked")
  static final Map<Class<?>,Class<?>> PRIM_TYPES = new HashMap<>(), NUMBER_TYPES = new HashMap<>(NUMBER_CAPACITY);

  private static final Constructor<?>[] EMPTY_CONSTRUCTOR_ARRAY = new Constructor<?>[0];

  private static final Method[] EMPTY_METHOD_ARRAY = new Method[0];

  static {
    PRIM_TYPES.put(boolean.class, Boolean.class);
    PRIM_TYPES.put(byte.class, Byte.class);
    PRIM_TYPES.put(char.class, Character.class);
    PRIM_TYPES.put(double.class, Double.class);
    PRIM_TYPES.put(float.class, Float.class);
    PRIM_TYPES.put(int.class, Integer.class);
    PRIM_TYPES.put(long.class, Long.class);
    PRIM_TYPES.put(short.class, Short.class);

    NUMBER_TYPES.put(byte.class, Byte.class);
    NUMBER_TYPES.put(double.class, Double.class);
    NUMBER_TYPES.put(float.class, Float.class);
    NUMBER_TYPES.put(int.class, Integer.class);
    NUMBER_TYPES.put(long.class, Long.class);
    NUMBER_TYPES.put(short.class, Short.class);

    NUMBER_TYPES.put(Byte.class, byte.class);
    NUMBER_TYPES.put(Double.class, double.class);
    NUMBER_TYPES.put(Float.class, float.class);
    NUMBER_TYPES.put(Integer.class, int.class);
    NUMBER_TYPES.put(Long.class, long.class);
    NUMBER_TYPES.put(Short.class, short.class);

    // NOTE: excludes other super class numbers
    NUMBER_TYPES.put(Number.class, Number.class);
  }

  private RefHelper() {
  }

  /**
   * Casts the java numeric value
   *
   * @param prmType the target cast class
   * @param argType the source class
   * @param arg     the value to cast
   *
   * @return the cast object
   */
  static Object cast(Class<?> prmType, Class<?> argType, Object arg) {
    Object result = arg;
    // A null target means there is no parameter for this argument, so the value passes through
    // unchanged.
    if (prmType != argType && prmType != null) {
      if (prmType.isPrimitive()) {
        // Every primitive target but long from a Long goes through a double. For example, 3.9
        // becomes int 3 and 70000.0 becomes short 4464.
        double d = NumHelper.doubleValue(arg);
        if (prmType == double.class)
          result = d;
        else if (prmType == int.class)
          result = (int) d;
        else if (prmType == boolean.class)
          result = 0D != d;
        else if (prmType == long.class)
          result = (arg instanceof Long) ? arg : (long) d;
        else if (prmType == short.class)
          result = (short) (int) d;
        else if (prmType == float.class)
          result = (float) d;
        else if (prmType == byte.class)
          result = (byte) (int) d;
        else if (prmType == char.class)
          result = (char) (int) d;
      } else if ((CharSequence.class == prmType || String.class == prmType) && arg != null && !(arg instanceof String))
        result = arg.toString();
    }
    return result;
  }

  /**
   * Casts the java numeric arguments.
   *
   * @param prmTypes the target cast hosted class
   * @param argTypes the source cast class array
   * @param args     the values to cast
   *
   * @return the cast object array
   */
  static Object[] cast(Class<?>[] prmTypes, Class<?>[] argTypes, Object[] args) {
    int i, prmlen = prmTypes.length;
    // The result has one entry per argument, not per parameter; arguments past the last parameter
    // reuse its type.
    Object[] arr = new Object[i = args.length];
    while (--i >= 0) {
      Class<?> prm;
      if (prmlen > i)
        prm = prmTypes[i];
      else if (1 <= prmlen)
        // varargs: reuse the last parameter type
        prm = prmTypes[prmlen - 1];
      else
        prm = null;
      arr[i] = cast(prm, argTypes[i], args[i]);
    }
    return arr;
  }

  /**
   * Extracts matching java parameters by filters.
   *
   * @param args       the arguments to match
   * @param argTypes   the argument types
   * @param parmTypes  the overloaded methods
   *
   * @return a list for one or more elements
   */
  private static List<Class<?>[]> extract(Object[] args, Class<?>[] argTypes, List<Class<?>[]> parmTypes) {
    // Applies the EXTRACTS filters in order and stops as soon as exactly one signature remains. A
    // filter that matches nothing keeps the previous candidates. The final null filter keeps only
    // exact class matches.
    List<Class<?>[]> buf = parmTypes;
    for (Comparable comp : EXTRACTS) {
      List<Class<?>[]> matches = new ArrayList<>();
      for (Class<?>[] parms : buf) {
        int i, len = argTypes.length, prmlen = parms.length;
        boolean hasNext = true;
        Class<?> prm, arg;
        for (i = 0; hasNext && len > i; i++) {
          arg = argTypes[i];
          if (prmlen > i)
            prm = parms[i];
          else if (1 <= prmlen)
            // varargs: reuse the last parameter type
            prm = parms[prmlen - 1];
          else
            prm = null;
          // An argument passes when its class equals the parameter type or the current filter does
          // not exclude the pair.
          if (prm == arg || (comp != null && !comp.exclude(prm, arg, args[i])))
            continue;
          hasNext = false;
        }
        if (hasNext)
          matches.add(parms);
      }
      if (1 == matches.size())
        return matches;
      buf = matches.isEmpty() ? buf : matches;
    } // EXTRACTS
    return buf;
  }

  /**
   * Gets the matching constructor by java parameters.
   *
   * @param clazz    the target java class
   * @param args     the values to match
   * @param argTypes the types to match
   *
   * @return   the matching constructor
   */
  static Constructor<?> getConstructor(Class<?> clazz, Object[] args, Class<?>[] argTypes) {
    // Narrows in three steps: primitive assignability, instance checks, then the EXTRACTS filters.
    Constructor<?>[] x = getConstructors(clazz, args.length);
    if (2 <= x.length) {
      Map<Class<?>[],Constructor<?>> map = new HashMap<>();
      List<Class<?>[]> buf = new ArrayList<>();
      for (Constructor<?> m : x) {
        Class<?>[] prmTypes = m.getParameterTypes();
        if (isAssignable(args, argTypes, prmTypes)) {
          // Arrays hash by identity, so lookups must reuse the very array stored in buf. A fresh
          // getParameterTypes() copy would miss.
          map.put(prmTypes, m);
          buf.add(prmTypes);
        }
      }

      if (1 < buf.size()) {
        // narrow, from matching java type names
        List<Class<?>[]> tmp = new ArrayList<>();
        for (Class<?>[] prmTypes : buf) {
          if (isInstance(args, prmTypes))
            tmp.add(prmTypes);
        }
        // Primitive parameters never pass isInstance (int.class rejects an Integer). If nothing
        // passes, the assignable list is kept.
        if (!tmp.isEmpty())
          buf = tmp;

        // TODO: assign specificity {P(a),P(b)}
        if (1 < buf.size())
          buf = extract(args, argTypes, buf);
      }

      // Ambiguity or no match only logs; resolution still returns a constructor.
      if (1 != buf.size()) {
        info(mkString("WARNING: newInstance: " + clazz, argTypes));
        info(mkString(buf.toArray()));
      }

      // With no assignable candidate this falls back to the first one. The order of
      // Class.getConstructors is unspecified.
      return buf.isEmpty() ? x[0] : map.get(buf.get(0));
    } else
      return 1 == x.length ? x[0] : null;
  }

  private static Constructor<?>[] getConstructors(Class<?> clazz, int argslen) {
    String name = clazz.getName();
    // Keyed by arity as well, so each argument count is cached separately.
    String key = argslen + "," + name;
    Constructor<?>[] x = Cache.CONSTRUCTOR.get(key);
    if (x == null) {
      List<Constructor<?>> buf = new ArrayList<>();
      for (Constructor<?> m : clazz.getConstructors()) {
        Class<?>[] prm = m.getParameterTypes();
        int prmlen = prm.length;
        // A varargs constructor qualifies once the fixed parameters are covered. For example,
        // (String, int...) matches one or more arguments.
        if (prmlen == argslen || (m.isVarArgs() && prmlen - 1 <= argslen)) {
          buf.add(m);
          if (prmlen == 0)
            break;
        }
      }
      // Misses are not cached, so an absent arity is scanned again on every call.
      if (!buf.isEmpty()) {
        x = buf.toArray(new Constructor<?>[0]);
        Cache.CONSTRUCTOR.put(key, x);
      }
    }
    return (x == null) ? EMPTY_CONSTRUCTOR_ARRAY : x;
  }

  static Field getField(Class<?> clazz, String name) {
    String key = getFieldKey(clazz, name);
    Field x = Cache.FIELD.get(key);
    if (x == null) {
      // Declared fields of any access in this class come first, then public fields including
      // inherited ones.
      Field[][] fields = { clazz.getDeclaredFields(), clazz.getFields() };
      for (int i = 0; i < 2; i++) {
        Field[] g = fields[i];
        for (Field m : g) {
          if (m.getName().equals(name)) {
            Cache.FIELD.put(key, m);
            return m;
          }
        }
      }
    }
    // Misses are not cached.
    return x;
  }

  static String getFieldKey(Class<?> clazz, String name) {
    return clazz.getName() + "," + name;
  }

  /**
   * Gets the matching method by java parameters. Falls back on public, varargs or
   * missing methods.
   *
   * @param clazz  the target java class
   * @param name   the target method name
   * @param args   the values to match
   * @param argTypes  the types to match
   *
   * @return       the matching method
   */
  static Method getMethod(Class<?> clazz, String name, Object[] args, Class<?>[] argTypes) {
    Method[] x = getMethods(clazz, name, args.length);
    if (2 <= x.length) {
      Map<Class<?>[],Method> map = new HashMap<>();
      List<Class<?>[]> buf = new ArrayList<>();
      for (Method m : x) {
        Class<?>[] prm = m.getParameterTypes();
        if (isAssignable(args, argTypes, prm)) {
          map.put(prm, m);
          buf.add(prm);
        }
      }

      if (1 < buf.size()) {
        // narrow, from matching java type names
        List<Class<?>[]> tmp = new ArrayList<>();
        for (Class<?>[] prmTypes : buf) {
          if (isInstance(args, prmTypes))
            tmp.add(prmTypes);
        }
        if (!tmp.isEmpty())
          buf = tmp;

        // TODO: assign specificity {P(a),P(b)}
        if (1 < buf.size())
          buf = extract(args, argTypes, buf);
      }

      if (1 != buf.size()) {
        StringBuilder sb = new StringBuilder();
        sb.append("WARNING: Invoke: ");
        sb.append(clazz);
        sb.append(".");
        sb.append(name);
        info(mkString(sb.toString(), argTypes));
        info(mkString(buf.toArray()));
      }

      // Same fallback as getConstructor, but x comes from HashMap values, so which method is first
      // is unspecified.
      return buf.isEmpty() ? x[0] : map.get(buf.get(0));
    } else
      return 1 == x.length ? x[0] : null;
  }

  static Method[] getMethods(Class<?> clazz, String name, final int argslen) {
    // Key example: "2,java.lang.String#indexOf".
    String key = argslen + "," + clazz.getName() + "#" + name;
    Method[] x = Cache.METHOD.get(key);
    if (x == null) {
      Map<String, Method> map = new HashMap<>();
      Method[][] methods = { clazz.getDeclaredMethods(), clazz.getMethods() };
      loop: for (int i = 0; i < 2; i++) {
        Method[] g = methods[i];
        for (Method m : g)
          if (m.getName().equals(name)) {
            // Array<Object> <=> Object...
            Class<?>[] prm = m.getParameterTypes();
            int prmlen = prm.length;
            boolean hasVarArgs = prmlen - 1 <= argslen && m.isVarArgs();
            if (prmlen == argslen || hasVarArgs) {
              // map override methods
              String ps = Arrays.toString(m.getParameterTypes());
              // Keying by parameter list collapses a method seen in both the declared and public
              // lists. The later public entry replaces the declared one.
              map.put(name + '`' + ps, m);
              // A no-arg match ends both scans, since a class exposes only one no-arg signature
              // per name.
              if (prmlen == 0)
                break loop;
            }
          }
      }
      List<Method> buf = new ArrayList<>(map.values());
      if (!buf.isEmpty()) {
        x = buf.toArray(new Method[0]);
        Cache.METHOD.put(key, x);
      }
    }
    return (x == null) ? EMPTY_METHOD_ARRAY : x;
  }

  static void info(String msg) {
    System.err.println("INFO: " + msg);
  }

  /**
   * Filters a matching parameter types.
   *
   * @param args     the arguments to match
   * @param argTypes the argument types
   * @param prmTypes the contructor types
   *
   * @return if signature matches else false
   */
  private static boolean isAssignable(Object[] args, Class<?>[] argTypes, Class<?>[] prmTypes) {
    Class<?> prm, arg;
    int len, i, prmlen = prmTypes.length;
    {for (i = 0, len = args.length; len > i; i++) {
      arg = argTypes[i];
      if (prmlen > i)
        prm = prmTypes[i];
      else if (1 <= prmlen)
        // varargs: reuse the last parameter type
        prm = prmTypes[prmlen - 1];
      else
        prm = null;
      // Arguments given to a method with no parameters never match.
      if (prm == null)
        return false;
      // Only primitive parameters are checked here: they need a non-null Number. Any reference
      // parameter passes this step.
      if (prm.isPrimitive() && (args[i] == null || (prm != arg && !prm.isAssignableFrom(arg) && !(args[i] instanceof Number))))
        return false;
    }}
    return true;
  }

  /**
   * Filters a matching java assignable type.
   *
   * @param args      the arguments to match
   * @param prmTypes  the contructor types
   *
   * @return if signature matches else false
   */
  private static boolean isInstance(Object[] args, Class<?>[] prmTypes) {
    int i, len, prmlen = prmTypes.length;
    Class<?> prm;
    {for (i = 0, len = args.length; len > i; i++) {
      if (prmlen > i)
        prm = prmTypes[i];
      else if (1 <= prmlen)
        // varargs: reuse the last parameter type
        prm = prmTypes[prmlen - 1];
      else
        prm = null;
      // Always false for primitive parameters, and for any null argument.
      if (prm == null || !prm.isInstance(args[i]))
        return false;
    }}
    return true;
  }

  private static String mkString(Object[] args) {
    return mkString("\t", "\n\t", "", args);
  }

  static String mkString(String prefix, Object[] args) {
    return mkString(prefix + "[", ", ", "]", args);
  }

  private static String mkString(String start, String sep, String end, Object[] args) {
    StringBuilder sb = new StringBuilder(start);
    boolean is1st = true;
    for (Object x : args) {
      if (is1st)
        is1st = false;
      else
        sb.append(sep);
      // arrays print their elements
      if (x instanceof Object[])
        sb.append(Arrays.toString((Object[]) x));
      else
        sb.append(x);
    }
    sb.append(end);
    return sb.toString();
  }

  /** Exclude java parameter types. */
  @FunctionalInterface
  private interface Comparable {

    boolean exclude(Class<?> prm, Class<?> arg, Object val);
  }

  /**
   * Ordered from loosest to strictest: numbers go only to numeric types, then width limits, then
   * the exact numeric counterpart, then the exact boxed or class type, and finally null for exact
   * class only.
   */
  private static final Comparable[] EXTRACTS = {
    (prm, arg, val) -> (val instanceof Number && NUMBER_TYPES.get(prm) == null), // Object#Number
    (prm, arg, val) -> {
      // Integer vs Byte
      boolean excluded = false;
      if (val instanceof Number) {
        if (prm.isPrimitive() || (NUMBER_TYPES.get(prm) != null)) {
          // int rejects Long, Double and Float. long rejects Double and Float. short accepts only
          // Byte and Short.
          if ((int.class == prm || Integer.class == prm)
              && (Long.class == arg || Double.class == arg || Float.class == arg))
            excluded = true;
          else if ((long.class == prm || Long.class == prm)
              && (Double.class == arg || Float.class == arg))
            excluded = true;
          else if ((short.class == prm || Short.class == prm) && (Byte.class != arg && Short.class != arg))
            excluded = true;
        }
      }
      return excluded;
    },
    (prm, arg, val) -> (val instanceof Number && arg != NUMBER_TYPES.get(prm)), // Double vs Float
    (prm, arg, val) -> (prm.isPrimitive() ? (arg != PRIM_TYPES.get(prm)) : prm != arg), null,
  };
}

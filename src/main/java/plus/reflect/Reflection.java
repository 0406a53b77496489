package plus.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import plus.runtime.RegExp;
import plus.util.NumHelper;

/** Reflective java invocation. */
public final class Reflection {

  /** Empty arguments for proxy calls without arguments. */
  static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  /**
   * Gets the class for the given java classpath.
   *
   * @param obj the classpath string or class
   *
   * @return the call for the name
   *
   * @throws IllegalArgumentException if the class is not found
   */
  public static Class<?> classForName(Object obj) {
    String name = obj.toString();
    // A Class argument bypasses the cache; string names are cached after the first successful
    // load.
    Class<?> x = (obj instanceof Class) ? (Class<?>) obj : Cache.CLASS.get(name);
    if (x == null) {
      try {
        x = Class.forName(name.isEmpty() ? "''" : name);
        Cache.CLASS.put(name, x);
      } catch (ClassNotFoundException e) {
        // Only the message text is kept; the ClassNotFoundException itself is not attached as a
        // cause.
        throw new IllegalArgumentException(e.toString());
      }
    }
    return x;
  }

  /**
   * Gets the class for the given java object.
   *
   * @param obj the object or class
   *
   * @return the class given
   */
  private static Class<?> getClassOf(Object obj) {
    // Null counts as Object.class, and a Class stands for itself, so static members are reached
    // through the class object.
    return (obj == null) ? Object.class : (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
  }

  /**
   * Returns true if an object has method, field or shorthand.
   *
   * @param obj  the object or class
   * @param name   the method or field name
   * @param args   the method arguments
   *
   * @return       true if has method or field
   */
  public static boolean has(Object obj, String name, Object[] args) {
    boolean found = false;
    if (obj != null) {
      int arglen = args.length;
      // Arrays have no length method and strings have no length field, so these names are answered
      // directly.
      if (arglen == 0) {
        // allows length and length()
        if ("length".equals(name) && (obj instanceof Object[] || obj instanceof CharSequence
            || (obj instanceof Class && (((Class<?>) obj).isArray() || String.class == obj))))
          return true;
        else if ("size".equals(name) && (obj instanceof Map || obj instanceof Collection))
          return true;
      }
      Class<?> clazz = getClassOf(obj);
      // Any method of this name and arity counts, as does any field of this name regardless of
      // arity.
      return (RefHelper.getMethods(clazz, name, arglen).length != 0) ? true
          : (RefHelper.getField(clazz, name) != null) ? true : found;
    }
    return found;
  }

  /**
   * Java class testing for presence.
   *
   * @param name the java classpath
   *
   * @return     true if class is defined
   */
  public static boolean hasClass(String name) {
    if (name == null || name.isEmpty())
      return false;
    Class<?> x = Cache.CLASS.get(name);
    if (x == null) {
      try {
        x = Class.forName(name);
        Cache.CLASS.put(name, x);
      } catch (ClassNotFoundException e) {
        // Failed lookups are not cached.
        return false;
      }
    }
    return true;
  }

  /**
   * Java field testing for presence.
   *
   * @param name the java classpath
   * @param field the field name
   *
   * @return     true if field is defined
   */
  public static boolean hasField(String name, String field) {
    // A field is reported only when no zero-arg method of the same name exists.
    return 1 == hasMethodImpl(name, field, 0);
  }

  /**
   * Java method testing for presence.
   *
   * @param name the java classpath
   * @param method the method name
   *
   * @return     true if method is defined
   */
  public static boolean hasMethod(String name, String method, int argslen) {
    return 2 == hasMethodImpl(name, method, argslen);
  }

  /**
   * Java shared implementation of field or method testing.
   *
   * @param name the java classpath
   * @param mthd the field/method name
   * @param argslen the length of the args
   *
   * @return     -1 if not a class, 0 if no method, 1 if field else 2 if method exists
   */
  private static int hasMethodImpl(String name, String mthd, int argslen) {
    if (hasClass(name)) {
      Class<?> clazz = classForName(name);
      return (RefHelper.getMethods(clazz, mthd, argslen).length != 0) ? 2
          : (argslen == 0 && RefHelper.getField(clazz, mthd) != null) ? 1 : 0;
    }
    return -1;
  }

  public static Object imple(Class<?>[] interfaces, Listener[] listeners) {
    return mixin(null, interfaces, listeners);
  }

  /**
   * The interface method for script to java implementation
   *
   * @param interf the ECMA interface
   * @param listener the native Java impl
   */
  @SuppressWarnings("unchecked")
  public static <E> E implement(Object interf, Listener listener) {
    Class<?>[] clazz = { classForName(interf) };
    Listener[] objs = { listener };
    return (E) mixin(null, clazz, objs);
  }

  /**
   * The invoke method cascades on non-member.
   *
   * @param clazz the clazz to invoke
   * @param obj the object to receive the invocation
   * @param name the method or field name to check
   * @param args the passed arguments given
   *
   * @return the invocation results
   */
  private static Object invoke(Class<?> clazz, Object obj, String name, Object[] args) {
    // Null arguments are typed as Object.class.
    Class<?>[] argTypes = toClass(args);
    // cached field first, then method, then field lookup
    Method method = null;
    // A field already in the cache shadows any method of the same name, even one whose arguments
    // would match.
    Field x = Cache.FIELD.get(RefHelper.getFieldKey(clazz, name));
    if (x == null) {
      method = RefHelper.getMethod(clazz, name, args, argTypes);
      if (method == null)
        x = RefHelper.getField(clazz, name);
    }
    try {
      if (method != null)
        return method.invoke(obj, RefHelper.cast(method.getParameterTypes(), argTypes, args));
      else if (x == null)
        throw new IllegalArgumentException(
        RefHelper.mkString("NoSuchMethodException: " + clazz.getName() + '.' + name, args));
      else {
        // sets the field with an argument, else gets it
        x.setAccessible(true);
        // With arguments, the first one is cast and stored and the rest are ignored; the stored
        // value is returned.
        if (args.length != 0) {
          Object o = RefHelper.cast(x.getType(), argTypes[0], args[0]);
          x.set(obj, o);
          return o;
        } else
          return x.get(obj);
      }
    } catch (Exception e) {
      RefHelper.info("invoke: " + ((method == null) ? (clazz.getName() + "." + name) : method));
      RefHelper.info(RefHelper.mkString("args: ", args));
      RefHelper.info(RefHelper.mkString("type: ", argTypes));
      // unwrap rethrows a RuntimeException root directly, so only checked roots arrive wrapped in
      // IllegalArgumentException.
      throw new IllegalArgumentException(unwrap(e));
    }
  }

  /**
   * The invoke method cascades on non-member methods.
   * Attempts to handle `length` for Java Arrays, CharSequence and `compile` for Pattern.
   *
   * @param obj the object to receive the invocation
   * @param name the method or field name to check
   * @param args the passed arguments given
   *
   * @return the invocation results
   */
  public static Object invoke(Object obj, String name, Object[] args) {
    int arglen = args.length;
    if (arglen == 0) {
      // NOTE: Array#length property
      if ("length".equals(name)) {
        // Primitive arrays such as int[] are not Object[] and fall through to reflection.
        if (obj instanceof Object[])
          return ((Object[]) obj).length;
        else if (obj instanceof CharSequence)
          return ((CharSequence) obj).length();
      } else if ("size".equals(name)) {
        if (obj instanceof Map)
          return ((Map<?, ?>) obj).size();
        else if (obj instanceof Collection)
          return ((Collection<?>) obj).size();
      } else if ("toString".equals(name))
        return obj.toString();
    }
    Class<?> clazz = getClassOf(obj);
    // Pattern.compile calls are routed to RegExp.compile. An optional second argument gives the
    // flags, and args[0] is required.
    if ((Pattern.class == clazz) && ("compile".equals(name))) {
      int flg = 0;
      if (1 < arglen)
        // TODO: use remaining flags for RegExp()
        flg = NumHelper.intValue(args[1]);
      String r = args[0].toString();
      return RegExp.compile(r, flg);
    }
    // use getClassOf(obj)
    return invoke(clazz, obj, name, args);
  }

  /**
   * The interface method for script to java implementation.
   *
   * @param obj the native Java object
   * @param listeners the Native objects to listen
   * @param interfaces the ECMA interface
   *
   * @return the proxy for the interface
   */
  public static Object mixin(final Object obj, Class<?>[] interfaces, Listener[] listeners) {
    return Proxy.newProxyInstance(
        Reflection.class.getClassLoader(),
        interfaces,
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Proxy passes null for no-arg methods; the empty array keeps listeners and delegation
            // uniform.
            Object[] argv = (args == null) ? EMPTY_OBJECT_ARRAY : args;
            String name = method.getName();
            for (Listener x : listeners) {
              // The first listener whose name matches the method name wins.
              if (name.equals(x.getName()))
                return x.apply(argv);
            }
            if (obj != null)
              return Reflection.invoke(obj, name, argv);
            // Without a delegate object, hashCode and equals answer for the proxy itself, an
            // unmatched method with a primitive result returns its zero value, and others null.
            if ("hashCode".equals(name) && argv.length == 0)
              return System.identityHashCode(proxy);
            if ("equals".equals(name) && argv.length == 1)
              return proxy == argv[0];
            final Class<?> type = method.getReturnType();
            return (type.isPrimitive() && void.class != type) ? Array.get(Array.newInstance(type, 1), 0) : null;
          }
        }
    );
  }

  /**
   * The new operator for java.
   *
   * @param obj the classpath name
   * @param args the arguments
   *
   * @return the object instance
   */
  public static Object newInstance(String obj, Object[] args) {
    Class<?> clazz = classForName(obj);
    Class<?>[] argTypes = toClass(args);
    Constructor<?> x = RefHelper.getConstructor(clazz, args, argTypes);
    if (x == null)
      throw new IllegalArgumentException(RefHelper.mkString("NoSuchConstructorException: " + clazz.getName(), args));
    else {
      try {
        // A no-arg constructor skips casting.
        return (args.length == 0) ? x.newInstance() : x.newInstance(RefHelper.cast(x.getParameterTypes(), argTypes, args));
      } catch (Exception e) {
        RefHelper.info("new: " + clazz.getName());
        RefHelper.info(RefHelper.mkString("args: ", args));
        RefHelper.info(RefHelper.mkString("type: ", argTypes));
        throw new RuntimeException(unwrap(e));
      }
    }
  }

  private static Class<?>[] toClass(Object[] args) {
    int i = args.length;
    Class<?>[] arr = new Class<?>[i];

    while (--i >= 0)
      arr[i] = getClassOf(args[i]);

    return arr;
  }

  /**
   * Unwraps the nested Exceptions for cause.
   *
   * @param e the outer Exception
   *
   * @return the inner Exception
   */
  private static Throwable unwrap(Throwable e) {
    Throwable ex = e;
    // Walks to the deepest cause, for example the exception inside an InvocationTargetException.
    while (ex.getCause() != null)
      ex = ex.getCause();
    if (ex instanceof RuntimeException)
      throw (RuntimeException) ex;
    return ex;
  }
}

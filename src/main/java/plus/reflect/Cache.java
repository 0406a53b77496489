/*
 * Holds five shared concurrent maps, one for each kind of reflective lookup, so each class,
 * constructor list, field, method list or pattern is resolved once and reused. The casts in get
 * and put are unchecked, so callers must use each constant's value type.
 */
package plus.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Java's reflection utility caches. */
public enum Cache {

  CLASS(new ConcurrentHashMap<String,Class<?>>()),
  CONSTRUCTOR(new ConcurrentHashMap<String,Constructor<?>[]>()),
  FIELD(new ConcurrentHashMap<String,Field>()),
  METHOD(new ConcurrentHashMap<String,Method[]>()),
  REGEXP(new ConcurrentHashMap<String,Pattern>());

  private final Map<?,?> map;

  Cache(Map<?,?> cache) {
    this.map = cache;
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Object key) {
    // A null key returns null here, because a ConcurrentHashMap throws on null keys.
    return (key == null) ? null : (T) map.get(key);
  }

  /**
   * A null key or value throws NullPointerException, because ConcurrentHashMap rejects nulls.
   */
  @SuppressWarnings("unchecked")
  public <T> void put(Object key, T value) {
    ((Map<Object,T>) map).put(key, value);
  }
}

package plus.reflect;

import java.util.concurrent.Callable;

/** Listens to any native method calls from within script. */
public abstract class Listener implements Callable<Object> {

  /**
   * The default is invocation handler returning its arguments
   *
   * @param args the call arguments
   * @return the arguments unchanged
   */
  public Object apply(Object... args) {
    return args;
  }

  @Override
  public Object call() {
    // Used as a Callable, the listener sees an empty argument array.
    return apply();
  }

  /**
   * The default name for identification
   *
   * @return the name at runtime
   */
  public String getName() {
    // Method names are never empty, so a listener keeping this name is never selected by the proxy
    // handler in Reflection.mixin.
    return "";
  }

  /**
   * Permits the callback to update a value
   *
   * @param base the value to update
   * @return the value unchanged
   */
  public Object update(Object base) {
    return base;
  }
}

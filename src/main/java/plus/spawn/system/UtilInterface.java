/*
 * Declares a flushable, closeable pipeline stage reporting its exit value and whether it has
 * input.
 */
package plus.spawn.system;

import java.io.Closeable;
import java.io.Flushable;

public interface UtilInterface extends Closeable, Flushable {
	boolean IS_VERBOSE = true;

	int exitValue();
	boolean hasInput();
}

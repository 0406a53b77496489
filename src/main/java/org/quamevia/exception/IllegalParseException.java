/*
 * Unchecked exception for parse failures. Each constructor after the first appends its detail to
 * the message after " #". For example, ("bad", (short) 3) gives "bad #3", and the pattern form
 * wraps the regex in slashes.
 */
package org.quamevia.exception;

import java.util.regex.Pattern;

public final class IllegalParseException extends RuntimeException {

    public IllegalParseException(String message) {
        super(message);
    }

    public IllegalParseException(String message, short id) {
        super(message + " #" + id);
    }

    public IllegalParseException(String message, String any) {
        super(message + " #" + any);
    }

    public IllegalParseException(String message, int i, Pattern pattern) {
        super(message + " #" + i + " " + "/" + pattern + "/");
    }

}

/*
 * Unchecked wrapper that keeps the given throwable as its cause, beside the message.
 */
package org.quamevia.exception;

public final class RuntimeExceptionAWK extends RuntimeException {

    public RuntimeExceptionAWK(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}

/*
 * Unchecked exception whose message is the stack position in angle brackets, followed by the
 * stack's text.
 */
package org.quamevia.exception;

public final class IllegalStackStatus extends RuntimeException {

    public IllegalStackStatus(String topOrBottom, CharSequence stringOnStack) {
        super("<" + topOrBottom + "> " + stringOnStack);
    }
}

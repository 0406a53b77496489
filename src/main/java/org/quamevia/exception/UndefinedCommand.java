/*
 * Unchecked exception whose message is the line and the characters, joined by one space.
 */
package org.quamevia.exception;

public final class UndefinedCommand extends RuntimeException {

    public UndefinedCommand(String line, CharSequence characters) {
        super(line + " " + characters);
    }

}

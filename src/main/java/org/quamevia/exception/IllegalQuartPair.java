package org.quamevia.exception;

public final class IllegalQuartPair extends RuntimeException {

    /**
     * lineNO is a float, so the number prints with a decimal, e.g. "#12.0".
     */
    public IllegalQuartPair(float lineNO, char qt, CharSequence text) {
        super("<" + qt + "> #" + lineNO + " " + text);
    }

}

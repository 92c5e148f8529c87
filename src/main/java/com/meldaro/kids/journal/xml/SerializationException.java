/*
 * Checked exception wrapping a serialization failure's message and its underlying cause.
 */
package com.meldaro.kids.journal.xml;

public class SerializationException extends Exception {
    private static final long serialVersionUID = 7591465047167187830L;

    public SerializationException(String message, Exception e) {
        super(message, e);
    }
}

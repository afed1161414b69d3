/*
 * Checked exception whose getMessage returns the text given to its package-private constructor,
 * not a superclass message.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

public class InvalidBoundaries extends Exception{

    private final String message;

    InvalidBoundaries(final String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

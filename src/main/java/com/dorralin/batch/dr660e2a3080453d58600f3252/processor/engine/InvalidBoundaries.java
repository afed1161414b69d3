/*
 * Checked exception whose message is stored at construction and returned unchanged by getMessage.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

public class InvalidBoundaries extends Exception {
    private final String message;
    InvalidBoundaries(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

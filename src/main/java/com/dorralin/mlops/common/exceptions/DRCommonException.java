package com.dorralin.mlops.common.exceptions;

/**
 * Base of the checked exceptions raised by the monitoring library.
 */
public class DRCommonException extends Exception {
    public DRCommonException(String message) {
        // Checked, so every reporting method must declare or handle it.
        super(message);
    }
}

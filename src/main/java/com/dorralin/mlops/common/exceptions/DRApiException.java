package com.dorralin.mlops.common.exceptions;

/**
 * Raised when the library is used or fed in a way its API does not allow.
 */
public class DRApiException extends DRCommonException {
    public DRApiException(String message) {
        // Handlers of DRCommonException catch this as well.
        super(message);
    }
}

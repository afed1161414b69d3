package com.dorralin.mlops.common.exceptions;

/**
 * Raised when a report cannot be queued, e.g. because the async queue is full.
 */
public class DRReportingException extends DRCommonException {
    public DRReportingException(String message) {
        // Handlers of DRCommonException catch this as well.
        super(message);
    }
}

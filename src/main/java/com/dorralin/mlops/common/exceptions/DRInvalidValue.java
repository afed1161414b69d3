package com.dorralin.mlops.common.exceptions;

/**
 * Raised when a configured value cannot be parsed or is out of range.
 */
public class DRInvalidValue extends DRCommonException {
    public DRInvalidValue(String message) {
        // Thrown by MappedConfig.getValueWithDefault and DataFormat.fromString on unparsable text.
        super(message);
    }
}

package com.dorralin.mlops.common.enums;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

/**
 * Format of the payload of a spooled record: JSON text, or the UTF-8 bytes of that JSON text.
 */
public enum DataFormat {
    JSON,
    BYTE_ARRAY;

    /**
     * Case-insensitive lookup by constant name, e.g. "json" gives JSON.
     */
    public static DataFormat fromString(String name) throws DRInvalidValue {
        for (DataFormat format : values()) {
            // A null name matches nothing and ends in DRInvalidValue, like any name other than
            // JSON or BYTE_ARRAY.
            if (format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }
        throw new DRInvalidValue("Invalid data format: " + name);
    }
}

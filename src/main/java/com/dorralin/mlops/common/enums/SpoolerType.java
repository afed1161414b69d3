package com.dorralin.mlops.common.enums;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

/**
 * Where reported records are spooled. Only the local filesystem is available.
 */
public enum SpoolerType {
    FILESYSTEM;

    /**
     * Case-insensitive lookup by constant name, e.g. "filesystem" gives FILESYSTEM.
     */
    public static SpoolerType fromString(String name) throws DRInvalidValue {
        for (SpoolerType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new DRInvalidValue("Invalid spooler type: " + name);
    }
}

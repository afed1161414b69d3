package com.dorralin.mlops.common.enums;

/**
 * Where reported records are spooled. Only the local filesystem is available.
 */
public enum SpoolerType {
    /**
     * OutputChannelFactory has a branch only for this constant; a new constant needs its own.
     */
    FILESYSTEM
}

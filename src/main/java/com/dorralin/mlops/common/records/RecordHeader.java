package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.enums.DataFormat;

/**
 * Describes a record: what it holds, for which deployment and model, and how long its payload is.
 */
public class RecordHeader {
    private final String id;
    private final String type;
    private final DataFormat dataFormat;
    private final String deploymentId;
    private final String modelId;
    private final String timestamp;
    // payload size in UTF-8 bytes
    private final int dataLen;

    /**
     * Package-private, so headers are built only in this package. The spooler writes every field
     * through Gson, so renaming a field changes the keys in spooled headers.
     */
    RecordHeader(String id, String type, DataFormat dataFormat, String deploymentId, String modelId,
                 String timestamp, int dataLen) {
        this.id = id;
        this.type = type;
        this.dataFormat = dataFormat;
        this.deploymentId = deploymentId;
        this.modelId = modelId;
        this.timestamp = timestamp;
        this.dataLen = dataLen;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public int getDataLen() {
        return dataLen;
    }
}

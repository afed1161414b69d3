package com.dorralin.mlops.common.records;

/**
 * One unit handed to a spooler: a header and a payload, which is a String for the JSON format and
 * a byte[] for BYTE_ARRAY.
 */
public class Record {
    private final RecordHeader header;
    private final Object data;

    /**
     * Package-private: records come from MLOpsRecordBuilder, which matches the payload type to the
     * header's data format.
     */
    Record(RecordHeader header, Object data) {
        this.header = header;
        this.data = data;
    }

    public RecordHeader getHeader() {
        return header;
    }

    public Object getData() {
        return data;
    }
}

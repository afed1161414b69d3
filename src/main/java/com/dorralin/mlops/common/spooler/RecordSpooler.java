package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

/**
 * Keeps records for whatever forwards them to the monitoring service.
 */
public interface RecordSpooler {
    /**
     * @return the largest payload one record may have, or -1 for no limit
     */
    int getMessageByteSizeLimit();

    /**
     * Stores the records in order, retrying failures a few times.
     *
     * @return how many records were stored; the rest are lost
     */
    int enqueueWithRetry(Collection<Record> records);

    /**
     * Ends storing. What happens to records offered afterwards is up to the implementation.
     */
    void close();
}

package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.util.Collection;

/**
 * Where the report queues send their records.
 */
public interface IOutputChannel<T> {
    /**
     * @return the largest payload one message may have, or -1 for no limit
     */
    int getMessageByteSizeLimit();

    /**
     * @return how many rows of feature data go into one message, or -1 for no limit
     */
    int getFeatureDataRowsInOneMessage();

    void close();

    /**
     * Delivers one batch; a delivery failure surfaces as DRCommonException.
     */
    void submit(Collection<T> records) throws DRCommonException;
}

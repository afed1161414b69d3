/*
 * Sends each batch straight to the output channel on the caller's thread, with no buffering, so
 * this queue never reports itself full and has no losses.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.Collection;

public class OutputChannelQueueSync extends OutputChannelQueue {
    public OutputChannelQueueSync(MappedConfig config,
                                   DataFormat dataFormat,
                                   IOutputChannel<Record> outputChannel) {
        super(dataFormat, outputChannel);
    }

    @Override
    public void submit(Collection<Record> records) throws DRCommonException {
        outputChannel.submit(records);
        // Counts calls, not records: a batch of 5 records adds 1 to each counter.
        totalWritten++;
        enqueued++;
    }

    @Override
    public boolean isMetricQueueFull() { return false; }
}

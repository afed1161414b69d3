/*
 * Base for queues that take batches of records and pass them to an IOutputChannel, with counters
 * of records enqueued and written that subclasses update. It also builds a Gson instance with the
 * PredictionStats adapters registered, used to turn a Metric into JSON text or the bytes of that
 * text. Subclasses decide how submit reaches the channel and whether the queue reports itself
 * full.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;

public abstract class OutputChannelQueue {
    DataFormat dataFormat;
    IOutputChannel<Record> outputChannel;
    /**
     * Package-private so subclasses update them directly. The unit depends on the subclass: the
     * sync queue counts calls and the async queue counts records.
     */
    long enqueued = 0;
    long totalWritten = 0;
    private final Gson gson;

    OutputChannelQueue(DataFormat dataFormat, IOutputChannel<Record> outputChannel) {
        this.dataFormat = dataFormat;
        this.outputChannel = outputChannel;
        final GsonBuilder gsonBuilder = new GsonBuilder();
        PredictionStats.registerSerializationAdapters(gsonBuilder);
        gson = gsonBuilder.create();
    }

    public long getEnqueued() { return enqueued; }

    public long getTotalWritten() { return totalWritten; }

    /**
     * The base queue reports no losses; OutputChannelQueueAsync overrides this because it can drop
     * records.
     */
    public long getLosses() { return 0; }

    public void shutdown() throws DRCommonException {
    }

    public Object convertToCorrectFormat(Metric metric, DataFormat dataFormat) throws DRCommonException {
        switch (dataFormat) {
            case BYTE_ARRAY:
                // getBytes() with no argument encodes the JSON in the platform's default charset.
                return gson.toJson(metric).getBytes();
            case JSON:
                return gson.toJson(metric);
            default:
                // Any other format is rejected rather than given a fallback; a null format fails
                // with NullPointerException at the switch.
                throw new DRCommonException("Invalid data format: " + dataFormat.toString());
        }
    }

    public abstract void submit(Collection<Record> metrics) throws DRCommonException;
    public abstract boolean isMetricQueueFull();
}

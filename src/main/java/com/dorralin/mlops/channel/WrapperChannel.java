/*
 * Adapts a RecordSpooler to IOutputChannel. Each batch goes to the spooler with retry, and the
 * numbers of records accepted and refused are added to the internal stats. It also sets how many
 * feature data rows go in one message, derived from the spooler's byte limit unless the config
 * gives a value.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.spooler.RecordSpooler;
import com.dorralin.mlops.stats.MLOpsStatsInternal;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IOutputChannel that forwards records to a RecordSpooler.
 */
public class WrapperChannel implements IOutputChannel<Record> {
    private final Logger logger = LoggerFactory.getLogger(WrapperChannel.class);
    // one feature data row is 10K bytes
    private final int BYTES_PER_ROW_OF_DATA = 1024 * 10;
    private RecordSpooler spooler;
    private int featureDataRowsInOneMessage;

    public WrapperChannel(MappedConfig config, RecordSpooler spooler) throws DRCommonException {
        this.spooler = spooler;

        int maxBytesPerMessage = this.spooler.getMessageByteSizeLimit();
        // Integer division: a 1048576-byte limit gives 102 rows, and any limit below 10240 gives
        // 0.
        int defaultNumOfRowsPerMessage = maxBytesPerMessage / BYTES_PER_ROW_OF_DATA;

        // -1 only when the key is absent and the limit is not positive. A configured key always
        // wins, and a positive limit without the key gives the derived default.
        if (!config.hasConfigKey("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE") && maxBytesPerMessage <= 0){
            this.featureDataRowsInOneMessage = -1;
        } else {
            this.featureDataRowsInOneMessage = config.getValueWithDefault("MLOPS_FEATURE_DATA_ROWS_IN_ONE_MESSAGE", defaultNumOfRowsPerMessage);
        }
    }

    @Override
    public int getMessageByteSizeLimit() {
        return this.spooler.getMessageByteSizeLimit();
    }

    @Override
    public int getFeatureDataRowsInOneMessage() {
        return this.featureDataRowsInOneMessage;
    }

    /**
     * call spooler.close() explicitly
     */
    @Override
    public void close() {
        this.spooler.close();
    }

    /**
     * Submit the metrics into RecordSpooler
     * @param records The collection of Record that contain metrics, settings or events
     */
    @Override
    public void submit(Collection<Record> records) {
        int enqueueNum = this.spooler.enqueueWithRetry(records);

        MLOpsStatsInternal.getInstance().addTotalSuccessfullySpooledRecords(enqueueNum);
        // Records the spooler did not enqueue count as drops; for example, 10 submitted and 7
        // enqueued adds 3.
        MLOpsStatsInternal.getInstance().addTotalSpoolDrops(records.size() - enqueueNum);
    }
}

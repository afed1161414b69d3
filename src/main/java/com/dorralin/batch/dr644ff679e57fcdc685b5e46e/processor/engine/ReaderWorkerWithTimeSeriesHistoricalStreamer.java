/*
 * Turns a stream of time-series rows into chunks for historical predictions and puts each one on a
 * shared blocking queue as a Message. Each chunk carries a running batch id and the index of its
 * first row. For a multiseries model the rows are cut at every change of series id, so each chunk
 * holds one series. A chunk is queued only when its dates span the forecast-distance window; its
 * prediction boundaries are checked first, and the end boundary is kept so the next chunk of the
 * same series starts there. The shared errored flag is polled while waiting for queue space. An
 * end-of-input Message is put from a finally block.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.DRTimeUnit;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.TimeUtils;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.tuple.Tuple;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class ReaderWorkerWithTimeSeriesHistoricalStreamer implements Runnable {
    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final BlockingQueue<Message> batchRequests;
    private final AtomicBoolean errored;
    private final long timeout;
    private final boolean failFast;
    /**
     * Prediction window limits in epoch milliseconds, parsed once with the predictor's date
     * format. getPredictionsBoundaries checks each for null and then derives that bound from the
     * chunk's own timestamps instead.
     */
    private final Long predictionsStartDate;
    private final Long predictionsEndDate;
    /**
     * End of the previous queued chunk's prediction window within the current series. It is reset
     * to null at each new series, so the first chunk of a series starts from predictionsStartDate
     * or from its own data.
     */
    private Long prevEndDate;
    String FORWARD = "forward";
    String BACKWARD = "backward";

    ITimeSeriesRegressionPredictor predictor;
    /**
     * Running byte count of batchRows as counted by newRow; chunks compares it with
     * Integer.MAX_VALUE to force a flush within a series.
     */
    long batchSize;
    private ArrayList<LinkedHashMap<String, ?>> batchRows;
    private int batchId;
    /**
     * One-element array so that isNewSeries can update the last series id through its parameter.
     */
    String[] prevSeriesId = {"1"};
    /**
     * Every series id met so far; meeting one again after another series means the input is not
     * grouped by series, and isNewSeries throws.
     */
    Set<String> seenSeriesIds = new HashSet<>();
    boolean isMultiseriesModel;
    private final int effectiveFdw;

    /**
     * Index of the first input row of the next queued chunk; it advances only when a chunk is
     * queued, by that chunk's row count.
     */
    private long rowIndexForCurrentChunk = 0;

    public ReaderWorkerWithTimeSeriesHistoricalStreamer(
            boolean isMultiseries,
            ITimeSeriesRegressionPredictor predictor,
            String predictionStartDate,
            String predictionEndDate,
            Logger logger,
            BlockingQueue<Message> batchRequests,
            Iterator<LinkedHashMap<String, ?>> iterator, boolean failFast,
            AtomicBoolean errored,
            long timeout
    ) {
        this.isMultiseriesModel = isMultiseries;
        this.predictor = predictor;
        this.predictionsStartDate = TimeUtils.toMilliseconds(predictionStartDate, predictor.getDateFormat());
        this.predictionsEndDate = TimeUtils.toMilliseconds(predictionEndDate, predictor.getDateFormat());
        this.batchId = 0;
        this.batchRows = new ArrayList<>();
        this.batchSize = 0;
        this.prevEndDate = null;
        this.logger = logger;
        this.batchRequests = batchRequests;
        this.iterator = iterator;
        this.errored = errored;
        this.failFast = failFast;
        this.timeout = timeout;
        this.effectiveFdw = Utils.parseEffectiveFdw(predictor);
    }

    @Override
    public void run() {
        try {
            chunks();
            boolean success = !errored.get();
            logger.info(Thread.currentThread().getName() + " finished "
                    + (success ? "Successfully." : "Unsuccessfully.") + " Chunks created=[" + batchId + "]");
        } catch (Throwable throwable) {
            // The failure goes to BatchExecutor.handleErrorInThread with the shared flag and
            // failFast, and is then rethrown wrapped; the finally block still runs.
            BatchExecutor.handleErrorInThread(logger, failFast, errored, throwable);
            throw new RuntimeException(throwable);
        } finally {
            try {
                // End-of-input marker (no rows, ids -1, last flag true). put blocks until there is
                // room, and it is sent after both success and failure so the consumer receives it
                // either way.
                batchRequests.put(new Message(null, null, -1, -1, true));
            } catch (InterruptedException interruptedException) {
                logger.error("Could not terminate.", interruptedException);
            }
        }
        return;
    }

    /**
     * Relies on input sorted by (series id, timestamp). A series change flushes the previous
     * series and clears prevEndDate, and the tail left after the loop is flushed at the end.
     */
    private void chunks() {
        while (iterator.hasNext()) {
            LinkedHashMap<String, ?> row = iterator.next();

            if (isMultiseriesModel && isNewSeries(prevSeriesId, seenSeriesIds, row)) {
                // Assuming the input data is sorted by (Series ID, Timestamp)
                flushBatchIfNotEmpty(false);
                prevEndDate = null;
            }

            newRow(row);
            if (batchSize > Integer.MAX_VALUE) {
                flushBatchIfNotEmpty(true);
            }
        }
        flushBatchIfNotEmpty(false);
    }

    /**
     * Counts one byte per row plus the UTF-8 length of every value; for example, values "a" and
     * "bc" add 1 + 1 + 2 = 4. Each value must be a String, or the cast fails.
     */
    private void newRow(LinkedHashMap<String, ?> row) {
        batchRows.add(row);
        int length = 1;
        for (Map.Entry<String, ?> stringEntry : row.entrySet()) {
            String value = (String) stringEntry.getValue();
            length += value.getBytes(StandardCharsets.UTF_8).length;
        }
        batchSize += length;
    }

    /**
     * The forecast point is the last row's timestamp. The chunk passes when its first row is no
     * later than the point reached from there with backwardCount - 1 in the BACKWARD direction;
     * for example, effectiveFdw 7 gives backwardCount 7, so 6 is passed.
     */
    private boolean isBatchEnoughForScoring(ArrayList<LinkedHashMap<String, ?>> dataRows) {
        if (dataRows.isEmpty()) {
            return false;
        }
        long forecastPoint = batchMaxTimestamp(dataRows, null);
        int backwardCount;
        backwardCount  = getDeltaCountBackward(1);
        // Passing forecastPoint makes getMinTsRequired start from the last row's timestamp
        // computed just above.
        Long firstTsMax = getMinTsRequired(dataRows, backwardCount-1, forecastPoint);
        if (firstTsMax == null) {
            return false;
        }
        long currentMinTs = TimeUtils.toMilliseconds(
                (String) dataRows.get(0).get(predictor.getDateColumnName()),
                predictor.getDateFormat()
        );
        long currentMaxTs = TimeUtils.toMilliseconds(
                (String) dataRows.get(dataRows.size()-1).get(predictor.getDateColumnName()),
                predictor.getDateFormat()
        );
        return currentMinTs <= firstTsMax && currentMaxTs >= forecastPoint;
    }

    /**
     * Queues batchRows only when isBatchEnoughForScoring accepts them. Either way the rows are
     * afterwards cleared, or replaced by extractLastFdw's result when keepFdw is true.
     */
    private void flushBatchIfNotEmpty(boolean keepFdw) {
        if (batchRows.isEmpty()) {
            return;
        }
        if (isBatchEnoughForScoring(batchRows)) {
            try {
                // Only the end of the validated boundaries is kept, as prevEndDate, to start the
                // next chunk of this series. Invalid boundaries end the run through the
                // RuntimeException below.
                Tuple<Long, Long> boundaries = getPredictionsBoundaries(batchRows, prevEndDate);
                if (boundaries == null) { return; }
                prevEndDate = boundaries.getSecondItem();
                // For example, queued chunks of 5 and 3 rows get ids 0 and 1 and start indexes 0
                // and 5.
                Message batch = new Message(batchRows, null, batchId++, rowIndexForCurrentChunk, false);
                rowIndexForCurrentChunk += batchRows.size();
                // offer with a timeout does not block forever; a chunk not accepted within the
                // timeout is offered again until it is taken or the run has failed.
                while (!batchRequests.offer(
                        batch,
                        timeout, TimeUnit.MILLISECONDS)) {
                    if (errored.get()) {
                        throw new RuntimeException("Could not queue chunk: the run has failed.");
                    }
                }
            } catch (InvalidBoundaries | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (keepFdw) {
            batchRows = extractLastFdw(batchRows);
            batchSize = rowsSize(batchRows);
        } else {
            batchRows = new ArrayList<>();
            batchSize = 0;
        }
    }

    /**
     * The end bound is getTsRequired of the last timestamp with count 1 FORWARD, capped at
     * predictionsEndDate. The start bound is prevEndDate within a series. For a series' first
     * chunk it is predictionsStartDate, or else a timestamp derived FORWARD from the first row by
     * the window count.
     */
    private Tuple<Long, Long> getPredictionsBoundaries(ArrayList<LinkedHashMap<String, ?>> dataRows, Long prevEndDate) throws
            InvalidBoundaries {
        if (dataRows.isEmpty()) {
            return null;
        }
        long minDatasetTimestamp = TimeUtils.toMilliseconds((String) dataRows.get(0).get(predictor.getDateColumnName()), predictor.getDateFormat());
        long maxDatasetTimestamp = TimeUtils.toMilliseconds((String) dataRows.get(dataRows.size()-1).get(predictor.getDateColumnName()), predictor.getDateFormat());

        Long maxTs = getTsRequired(maxDatasetTimestamp, 1, FORWARD);
        if (this.predictionsEndDate != null) {
            maxTs = Long.min(this.predictionsEndDate, maxTs);
        }
        Long minTs;
        int backwardCount;
        if (prevEndDate != null) {
            minTs = prevEndDate;
            // If the previous end equals the new end the range would be empty, so the chunk's
            // first timestamp is used as the start instead.
            if (maxTs.equals(minTs)) {
                minTs = minDatasetTimestamp;
            }
        } else {
            if (predictionsStartDate != null) {
                minTs = predictionsStartDate;
            } else {
                backwardCount = getDeltaCountBackward(1);
                minTs = getTsRequired(minDatasetTimestamp, backwardCount, FORWARD);
            }
        }

        // Rejects a range that is empty, ends at or before the chunk's first timestamp, or starts
        // after its last timestamp.
        if (!(maxTs > minTs && maxTs > minDatasetTimestamp && minTs <= maxDatasetTimestamp)) {
            throw new InvalidBoundaries(String.format(
                    "Historical predictions boundaries are invalid: [{%s}, {%s}], chunk: [{%s}, {%s}]",
                    minTs, maxTs, minDatasetTimestamp, maxDatasetTimestamp
            ));
        }
        return new Tuple<>(minTs, maxTs);
    }

    /**
     * Has the side effect of recording a new id in prevSeriesId and seenSeriesIds, so it must run
     * exactly once per row.
     */
    private boolean isNewSeries(String[] prevSeriesId, Set<String> seenSeriesIds, LinkedHashMap<String, ?> row) {
        String seriesId = (String)row.get(predictor.getSeriesIdColumnName());
        boolean isNewSeries = !seriesId.equals(prevSeriesId[0]);
        if (isNewSeries) {
            if (seenSeriesIds.contains(seriesId)) {
                // This should never happen with sorted data
                throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
            }  else {
                seenSeriesIds.add(seriesId);
                prevSeriesId[0] = seriesId;
            }
        }
        return isNewSeries;
    }


    private ArrayList<LinkedHashMap<String, ?>> extractLastFdw(ArrayList<LinkedHashMap<String, ?>> batchRows) {
        logger.warn("Implement extractLastFdw");
        return new ArrayList<>();
    }

    /**
     * Measures each row by the UTF-8 length of its toString form, which is a different count from
     * the per-value one in newRow.
     */
    private int rowsSize(List<LinkedHashMap<String, ?>> dataRows) {
        int sizeBytes = 0;
        for (LinkedHashMap<String,?> row : dataRows) {
            sizeBytes += row.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        return sizeBytes;
    }

    /**
     * Steps back for the given number of forecast-distance windows, effectiveFdw + count - 1; for
     * example, effectiveFdw 7 with one window gives 7.
     */
    public int getDeltaCountBackward(int fdWindowsCount) {
        return this.effectiveFdw + (fdWindowsCount - 1);
    }

    public Long getMinTsRequired(List<LinkedHashMap<String, ?>> dataRows, int backwardCount, Long forecastPoint) {
        if (dataRows.isEmpty()) {
            return null;
        }
        long maxTimestamp = batchMaxTimestamp(dataRows, forecastPoint);
        return getTsRequired(maxTimestamp, backwardCount, BACKWARD);
    }

    /**
     * A non-null forecastPoint overrides the data. With null, the last row is taken as the latest
     * because rows are sorted by time.
     */
    public long batchMaxTimestamp(List<LinkedHashMap<String, ?>> dataRows, Long forecastPoint) {
        long maxTimestamp;
        if (forecastPoint == null) {
            maxTimestamp = TimeUtils.toMilliseconds(
                    (String) dataRows.get(dataRows.size() - 1).get(predictor.getDateColumnName()),
                    predictor.getDateFormat()
            );
        } else {
            maxTimestamp = forecastPoint;
        }
        return maxTimestamp;
    }

    /**
     * Maps the direction onto Utils.customFind's flag: false for BACKWARD and true for any other
     * string. The unit comes from the predictor's time step through DRTimeUnit.getEnum.
     */
    long getTsRequired(long maxTimestamp, int backwardCount, String direction) {
        String timeUnit = (String) predictor.getTimeStep().getValue();
        if (direction.equals(BACKWARD)) {
            return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), false);
        }
        return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), true);
    }
}

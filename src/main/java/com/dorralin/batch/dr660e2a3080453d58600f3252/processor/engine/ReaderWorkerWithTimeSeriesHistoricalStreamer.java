/*
 * Reads time-series rows from an iterator, groups them into batches and puts each batch with
 * enough history onto a blocking queue as a Message. A terminal message with the last flag set
 * follows. In a multiseries model, a change of series ID flushes the current batch and clears
 * prevEndDate, so each series starts its own prediction window. Before sending, a batch's window
 * is computed from its first and last timestamps, the configured start and end dates and the
 * effective feature derivation window. The window end becomes prevEndDate for the next batch of
 * the same series, and batch IDs and row offsets grow with each message sent.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import static com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils.toMilliseconds;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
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

import org.slf4j.Logger;

/**
 * Intelligent batching of time series backtesting dataset.
 */
class ReaderWorkerWithTimeSeriesHistoricalStreamer implements Runnable {

    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final BlockingQueue<Message> batchRequests;
    private final Long predictionsStartDate;
    private final Long predictionsEndDate;
    /**
     * End of the last sent batch's prediction window; null at start and after each series change,
     * which selects the start-date or window-derived minimum in getPredictionsBoundaries.
     */
    private Long prevEndDate;
    /**
     * These two strings are matched with equals in getTsRequired to choose the search direction.
     */
    String FORWARD = "forward";
    String BACKWARD = "backward";

    ITimeSeriesRegressionPredictor predictor;
    /**
     * Running byte estimate of batchRows, built by newRow as one per row plus the UTF-8 length of
     * each value.
     */
    long batchSize;
    private ArrayList<LinkedHashMap<String, ?>> batchRows;
    private int batchId;
    /**
     * Single-element array so that isNewSeries can update the last seen series ID in place.
     */
    String[] prevSeriesId = {"1"};
    Set<String> seenSeriesIds = new HashSet<>();

    boolean isMultiseriesModel;
    private final int effectiveFdw;
    /**
     * Row offset of the next message; it advances by the number of rows in each message sent.
     */
    private long rowIndexForCurrentChunk = 0;

    public ReaderWorkerWithTimeSeriesHistoricalStreamer(boolean isMultiseries,
                                                        ITimeSeriesRegressionPredictor predictor,
                                                        String predictionStartDate,
                                                        String predictionEndDate,
                                                        final Logger logger,
                                                        final BlockingQueue<Message> batchRequests,
                                                        final Iterator<LinkedHashMap<String, ?>> iterator) {

        this.isMultiseriesModel = isMultiseries;
        this.predictor = predictor;
        // Both dates are converted with the predictor's own date format, so they compare directly
        // with row timestamps converted the same way.
        this.predictionsStartDate = toMilliseconds(predictionStartDate, predictor.getDateFormat());
        this.predictionsEndDate = toMilliseconds(predictionEndDate, predictor.getDateFormat());
        this.batchId = 0;
        this.batchRows = new ArrayList<>();
        this.batchSize = 0;
        this.prevEndDate = null;
        this.logger = logger;
        this.batchRequests = batchRequests;
        this.iterator = iterator;
        this.effectiveFdw = Utils.parseEffectiveFdw(predictor);
    }

    @Override
    public void run() {
        try {
            chunks();
            logger.info("ReaderWorker:{} finished. Chunks created = [{}]",
                    Thread.currentThread().getName(),
                    batchId);
        } finally {
            try {
                // Sent in finally, so consumers get the end marker even when chunking throws.
                batchRequests.put(new Message(null, null, -1, -1, true));
            } catch (InterruptedException interruptedException) {
                logger.error("Could not terminate.", interruptedException);
            }
        }
    }

    private void chunks() {
        while(iterator.hasNext()){
            LinkedHashMap<String, ?> row = iterator.next();
            // The flush uses keepFdw false, so leftover rows of the old series are never carried
            // into the new one.
            if (isMultiseriesModel && isNewSeries(prevSeriesId, seenSeriesIds, row)){
                flushBatchIfNotEmpty(false);
                prevEndDate = null;
            }

            newRow(row);

            // Past Integer.MAX_VALUE bytes the batch is flushed mid-series with keepFdw true.
            if (batchSize > Integer.MAX_VALUE) {
                flushBatchIfNotEmpty(true);
            }
        }
        flushBatchIfNotEmpty(false);
    }

    /**
     * Each value is cast to String, so every value in the row must be a non-null String. Example:
     * values "2020-01-01" and "5" add 1 + 10 + 1 = 12 bytes.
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
     * A batch qualifies only if its first timestamp is no later than the minimum timestamp reached
     * by stepping back from the last row. With an effective window of 7, backwardCount is 7 and
     * the step-back count passed is 6.
     */
    private boolean isBatchEnoughForScoring(ArrayList<LinkedHashMap<String, ?>> dataRows) {
        if (dataRows.isEmpty())
            return false;

        long forecastPoint = batchMaxTimestamp(dataRows, null);
        int backwardCount = getDeltaCountBackward(1);
        Long firstTsMax = getMinTsRequired(dataRows, backwardCount - 1, forecastPoint);
        if (firstTsMax == null)
            return false;

        long firstTs = toMilliseconds((String) dataRows.get(0).get(predictor.getDateColumnName()), predictor.getDateFormat());
        if (firstTs > firstTsMax)
            return false;
        toMilliseconds((String) dataRows.get(dataRows.size() - 1).get(predictor.getDateColumnName()), predictor.getDateFormat());
        return true;
    }

    private void flushBatchIfNotEmpty(boolean keepFdw) {
        if (batchRows.isEmpty()) {
            return;
        }
        // A batch that does not qualify is not sent, and its rows are discarded or trimmed below
        // like any other.
        if (isBatchEnoughForScoring(batchRows)) {
            try {
                Tuple<Long, Long> boundaries = getPredictionsBoundaries(batchRows, prevEndDate);
                if (boundaries == null)
                    return;
                prevEndDate = boundaries.getSecondItem();
                // batchId is post-incremented, so messages are numbered 0, 1, 2 and so on in
                // sending order.
                Message batch = new Message(batchRows, null, batchId++, rowIndexForCurrentChunk, false);
                rowIndexForCurrentChunk += batchRows.size();
                batchRequests.put(batch);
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
     * Builds the prediction window for a batch. The maximum is one step forward from the last row,
     * capped by predictionsEndDate. The minimum is prevEndDate, else predictionsStartDate, else
     * the window-derived start from the first row.
     */
    private Tuple<Long, Long> getPredictionsBoundaries(ArrayList<LinkedHashMap<String, ?>> dataRows, Long prevEndDate) throws InvalidBoundaries {
        if (dataRows.isEmpty())
            return null;
        long minDatasetTimestamp = toMilliseconds((String) dataRows.get(0).get(predictor.getDateColumnName()), predictor.getDateFormat());
        long maxDatasetTimestamp = toMilliseconds((String) dataRows.get(dataRows.size() - 1).get(predictor.getDateColumnName()), predictor.getDateFormat());
        Long maxTs = getTsRequired(maxDatasetTimestamp, 1, FORWARD);

        if (predictionsEndDate != null) {
            maxTs = Long.min(predictionsEndDate, maxTs);
        }

        Long minTs;
        if (prevEndDate != null) {
            minTs = prevEndDate;
            // If the new end equals the previous end, the window would be empty, so the batch's
            // first timestamp is used as the start instead.
            if (maxTs.equals(minTs)) {
                minTs = minDatasetTimestamp;
            }
        } else if (predictionsStartDate != null) {
            minTs = predictionsStartDate;
        } else {
            int backwardCount = getDeltaCountBackward(1);
            minTs = getTsRequired(minDatasetTimestamp, backwardCount, FORWARD);
        }


        // Example: minTs 100, maxTs 200 and chunk [50, 150] pass, because 200 > 100, 200 > 50 and
        // 100 <= 150; minTs 200 with maxTs 200 fails.
        if (maxTs > minTs && maxTs > minDatasetTimestamp && minTs <= maxDatasetTimestamp) {
            return new Tuple<>(minTs, maxTs);
        } else {
            throw new InvalidBoundaries(String.format("Historical predictions boundaries are invalid: [{%s}, {%s}], chunk: [{%s}, {%s}]", minTs, maxTs, minDatasetTimestamp, maxDatasetTimestamp));
        }
    }

    /**
     * Throws if a series ID reappears after another series started, since rows must be grouped by
     * series and then ordered by time.
     */
    private boolean isNewSeries(String[] prevSeriesId, Set<String> seenSeriesIds, LinkedHashMap<String, ?> row) {
        String seriesId = (String) row.get(predictor.getSeriesIdColumnName());
        boolean isNewSeries = !seriesId.equals(prevSeriesId[0]);
        if (isNewSeries) {
            if (seenSeriesIds.contains(seriesId)) {
                throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
            }
            seenSeriesIds.add(seriesId);
            prevSeriesId[0] = seriesId;
        }
        return isNewSeries;
    }

    private ArrayList<LinkedHashMap<String, ?>> extractLastFdw(ArrayList<LinkedHashMap<String, ?>> batchRows) {
        //todo implement
        logger.warn("Implement extractLastFdw");
        return new ArrayList<>();
    }

    /**
     * Estimates size from each map's toString bytes, unlike newRow, which sums value bytes.
     */
    private int rowsSize(List<LinkedHashMap<String, ?>> dataRows) {
        int sizeInBytes = 0;
        for (LinkedHashMap<String, ?> stringMap: dataRows) {
            sizeInBytes += stringMap.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        return sizeInBytes;
    }


    /**
     * Example: effectiveFdw 7 and one window give 7; each extra window adds one step.
     */
    public int getDeltaCountBackward(int fdWindowsCount){
        return effectiveFdw + (fdWindowsCount - 1);
    }

    public Long getMinTsRequired(List<LinkedHashMap<String, ?>> dataRows, int backwardCount, Long forecastPoint){
        if (dataRows.isEmpty()) {
            return null;
        }
        long maxTimestamp = batchMaxTimestamp(dataRows, forecastPoint);
        return getTsRequired(maxTimestamp, backwardCount, BACKWARD);
    }

    /**
     * Uses forecastPoint when given; otherwise uses the last row's timestamp, so rows are assumed
     * to be time ordered.
     */
    public long batchMaxTimestamp(List<LinkedHashMap<String, ?>> dataRows, Long forecastPoint){
        long maxTimestamp;
        if (forecastPoint == null){
            maxTimestamp =  toMilliseconds((String) dataRows.get(dataRows.size() - 1).get(predictor.getDateColumnName()), predictor.getDateFormat());
        } else {
            maxTimestamp = forecastPoint;
        }
        return maxTimestamp;
    }

    /**
     * The time unit comes from the predictor's time step; Utils.customFind gets true for FORWARD
     * and false for BACKWARD.
     */
    long getTsRequired(long maxTimestamp, int backwardCount, String direction) {
        String timeUnit = (String) predictor.getTimeStep().getValue();
        if (direction.equals(BACKWARD))
            return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), false);
        else
            return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), true);
    }
}

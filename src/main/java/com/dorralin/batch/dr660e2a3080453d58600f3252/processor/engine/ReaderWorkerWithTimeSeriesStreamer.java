package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 *
 * We are using Deque for storing records of a timeseries.
 * Each series is streamed as one chunk.
 *
 * STATES:
 * READING_DATA . The worker continues to read rows from the iterator
 * READING_EMPTY_ROWS . The worker is streaming rows with empty labels from the iterator.
 *
 * At each point in time, for each row processed following options are possible
 * - We are READING_DATA , filling up the data. We are within the same series.
 * - We are READING_DATA , filling up the data. We have rolled over to a new series.
 * - We are READING_EMPTY_ROWS, filling up the target values that is empty. This will be maintained until the series ends.
 * - We are READING_EMPTY_ROWS, filling up the target values that is empty. We do not have any more rows in all series.

 * Actions:
 * We only write rows from the window which is relevant, and bypass the rest.
 * Data rows older than effectiveFdw + 1 time steps before the forecast point
 * (or before the last data row, if no forecast point is given) are dropped.
 */
class ReaderWorkerWithTimeSeriesStreamer implements Runnable {

    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final BlockingQueue<Message> batchRequests;
    private final int effectiveFdw;

    private enum States {IDLE, READING_DATA, READING_EMPTY_ROWS}

    private States state = States.IDLE;

    ITimeSeriesRegressionPredictor predictor;
    Long forecastPoint;
    private int batchId;
    String prevSeriesId = "1";
    Set<String> seenSeriesIds = new HashSet<>();
    boolean isMultiseriesModel;
    private long rowIndexForCurrentChunk = 0L;

    public ReaderWorkerWithTimeSeriesStreamer(boolean isMultiseries,
                                              ITimeSeriesRegressionPredictor predictor,
                                              String forecastPoint,
                                              Logger logger,
                                              BlockingQueue<Message> batchRequests,
                                              Iterator<LinkedHashMap<String, ?>> iterator) {
        this.isMultiseriesModel = isMultiseries;
        this.predictor = predictor;
        this.forecastPoint = TimeUtils.toMilliseconds(forecastPoint, this.predictor.getDateFormat());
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
                    Thread.currentThread().getName(), batchId);
        } finally {
            // The terminal message is always queued, even after an exception, so consumers waiting
            // on the queue can stop.
            try {
                //will finish everything anyway
                this.batchRequests.put(new Message(null, null, -1, -1, true));
            } catch (InterruptedException e) {
                logger.error("Could not terminate.", e);
            }
        }
    }

    private void chunks() {
        state = States.READING_DATA;
        Deque<LinkedHashMap<String, ?>> dataRows = new ArrayDeque<>();
        Deque<LinkedHashMap<String, ?>> predictionRows = new ArrayDeque<>();
        // Each row either extends the data window or, once the first empty target outside the
        // forecast window is seen, goes to the prediction rows until the series ends.
        while(this.iterator.hasNext()) {
            LinkedHashMap<String, ?> row = this.iterator.next();

            // A change of series id closes the current series: its data rows are trimmed to the
            // window and sent with its prediction rows as one chunk before this row is handled.
            if (this.isMultiseriesModel && isNewSeries(seenSeriesIds, row)) {
                if (!dataRows.isEmpty()){
                    maintainSeriesWindow(dataRows);
                }
                completeSeriesAndFlushBatch(dataRows, predictionRows);
            }


            // Rows dated before the forecast point may have an empty target and still count as
            // data; without a forecast point every empty target starts the prediction part.
            boolean allowEmptyTargetInFdw = forecastPoint!=null && TimeUtils.toMilliseconds(
                                    (String) row.get(this.predictor.getDateColumnName()),
                                    this.predictor.getDateFormat()) < forecastPoint;
            // Only the part of the target name before the first space is used as the column key.
            String targetName = (((String) this.predictor.getModelInfo().get("Target-Name")).split(" ")[0]);
            boolean empty = row.get(targetName).equals("");
            // The switch to READING_EMPTY_ROWS is one-way within a series; later rows with
            // non-empty targets are still kept as prediction rows until the series is flushed.
            if (empty && !allowEmptyTargetInFdw && state.equals(States.READING_DATA)) {
                state = States.READING_EMPTY_ROWS;
            }

            if (state.equals(States.READING_DATA)) {
                if (!dataRows.isEmpty()) {
                    long timestamp = TimeUtils.toMilliseconds(
                            (String) dataRows.peekLast().get(this.predictor.getDateColumnName())
                            , this.predictor.getDateFormat());
                    long timestamp2 = TimeUtils.toMilliseconds(
                            (String) row.get(this.predictor.getDateColumnName())
                            , this.predictor.getDateFormat());
                    // Timestamps must strictly increase within a series; a repeated or earlier
                    // timestamp aborts the whole read.
                    if (timestamp >= timestamp2){
                        throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
                    }
                }
                dataRows.add(row);
            }
            if (state.equals(States.READING_EMPTY_ROWS)) {
                    predictionRows.add(row);
            }
        }

        // The last series is flushed after the loop, since no following series id triggers it.
        if (!dataRows.isEmpty()){
            maintainSeriesWindow(dataRows);
        }
        completeSeriesAndFlushBatch(dataRows, predictionRows);

    }

    private void completeSeriesAndFlushBatch(Deque<LinkedHashMap<String, ?>> dataRows, Deque<LinkedHashMap<String, ?>> predictionRows) {
        //Write a pair of(dataRows,instancesToBePredicted) to be processed

        Message batch = null;
        // A series with prediction rows but no data rows yields no chunk; its prediction rows are
        // discarded.
        if (!dataRows.isEmpty()) {
            ArrayList<LinkedHashMap<String, ?>> mergedRows = new ArrayList<>(dataRows);
            mergedRows.addAll(predictionRows);
            batch = newChunk(mergedRows);
        } else if (!predictionRows.isEmpty()){
            rowIndexForCurrentChunk += predictionRows.size();
        }
        dataRows.clear();
        predictionRows.clear();
        // Resetting the state here lets the next series start by reading data again.
        state = States.READING_DATA;
        if (batch != null) {
            if (!batch.getInput().isEmpty()) {
                try {
                    this.batchRequests.put(batch);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private Message newChunk(ArrayList<LinkedHashMap<String, ?>> dataRows) {
        if (dataRows.isEmpty()) return null;
        // The row index is the input position of this chunk's first row, counting the rows dropped
        // or discarded before it, e.g. chunks of 5 then 3 rows with none dropped start at 0 and 5.
        Message msg = new Message(dataRows, null, batchId++, rowIndexForCurrentChunk, false);
        rowIndexForCurrentChunk += dataRows.size();
        return msg;
    }

    /**
     * Drops the oldest data rows until the first one is no earlier than effectiveFdw + 1 time
     * steps before the forecast point, or before the last data row when no forecast point is set.
     * At least one row is always kept.
     */
    public void maintainSeriesWindow(Deque<LinkedHashMap<String, ?>> dataRows){
        // Asks for one window, which gives effectiveFdw; the extra step is added on the next line.
        int backwardCount = getDeltaCountBackward(1);
        backwardCount = backwardCount+1;
        long minTs = getMinTsRequired(dataRows, backwardCount, forecastPoint);

        long currentMinTs = TimeUtils.toMilliseconds((String) dataRows.peekFirst()
                .get(this.predictor.getDateColumnName()), this.predictor.getDateFormat());
        while( currentMinTs < minTs && dataRows.size()>1) {
            dataRows.pop();
            rowIndexForCurrentChunk++;
            currentMinTs = TimeUtils.toMilliseconds((String) dataRows.getFirst()
                    .get(this.predictor.getDateColumnName()), this.predictor.getDateFormat());
        }
    }


    public int getDeltaCountBackward(int fdWindowsCount) {
        // Each extra window adds one step, e.g. effectiveFdw 10 and 2 windows give 11.
        return effectiveFdw + (fdWindowsCount-1);
    }

    public long getMinTsRequired(Deque<LinkedHashMap<String, ?>> dataRows, int backwardCount, Long forecastPoint) {
        long maxTimestamp = batchMaxTimestamp(dataRows, forecastPoint);
        return getTsRequired(maxTimestamp, backwardCount, Directions.BACKWARD);
    }

    public long batchMaxTimestamp(Deque<LinkedHashMap<String, ?>> dataRows, Long forecastPoint) {
        long maxTimestamp;
        // Without a forecast point the last row is taken as the newest, which relies on the rows
        // being ordered by timestamp.
        if (forecastPoint == null) {
            maxTimestamp = TimeUtils.toMilliseconds(
                    (String) dataRows.getLast().get(this.predictor.getDateColumnName()),
                    this.predictor.getDateFormat());
        } else {
            maxTimestamp = forecastPoint;
        }
        return maxTimestamp;
    }

    private enum Directions{FORWARD,BACKWARD}

    long getTsRequired(long maxTimestamp, int backwardCount, Directions direction) {
        String fearUnit = (String) this.predictor.getTimeStep().getValue();
        if (direction == Directions.FORWARD){
            return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(fearUnit), true);
        }
        return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(fearUnit), false);
    }

    /**
     * Returns whether the row starts a new series; a series id seen before means the rows are not ordered.
     */
    private boolean isNewSeries(Set<String> seenSeriesIds, LinkedHashMap<String, ?> row){
        String seriesId = (String) row.get(this.predictor.getSeriesIdColumnName());
        // A series counts as new only when its id differs from the previous row's; the first row
        // is new unless its id is "1", the initial value of prevSeriesId.
        boolean isNewSeries = !seriesId.equals(prevSeriesId);
        if (isNewSeries){
            // Returning to an earlier series means rows are not grouped by series, which is
            // rejected.
            if (seenSeriesIds.contains(seriesId)){
                throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
            }
            seenSeriesIds.add(seriesId);
            this.prevSeriesId = seriesId;
        }
        return isNewSeries;
    }
}

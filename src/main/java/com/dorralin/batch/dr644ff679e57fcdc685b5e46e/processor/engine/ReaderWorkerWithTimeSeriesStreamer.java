/*
 * Splits each series into history rows and trailing rows to predict, then queues one chunk per
 * series on a shared blocking queue. A small state machine moves rows to the prediction side from
 * the first row whose target is empty, unless that row falls before the forecast point. When the
 * series changes or input ends, the history is trimmed to the window needed before the forecast
 * point and merged with the prediction rows into a Message. The deques and the state are then
 * reset. Waiting for queue space stops once the shared errored flag is set, and an end-of-input
 * Message is put from a finally block.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.DRTimeUnit;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.TimeUtils;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class ReaderWorkerWithTimeSeriesStreamer implements Runnable {
    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final BlockingQueue<Message> batchRequests;
    private final AtomicBoolean errored;
    private final long timeout;
    private final boolean failFast;
    private final int effectiveFdw;

    /**
     * IDLE holds only until chunks starts. READING_DATA collects history rows; READING_EMPTY_ROWS
     * collects the rows to predict.
     */
    private enum States {
        IDLE,
        READING_DATA,
        READING_EMPTY_ROWS
    }

    private enum Directions {
        FORWARD,
        BACKWARD
    }

    private States state = States.IDLE;
    ITimeSeriesRegressionPredictor predictor;
    /**
     * Forecast point in epoch milliseconds. When it is null, windows are measured from the last
     * history row and any empty target switches state.
     */
    Long forecastPoint;
    private int batchId;
    /**
     * Last series id seen; isNewSeries compares each row with it.
     */
    String prevSeriesId = "1";
    Set<String> seenSeriesIds = new HashSet<>();
    boolean isMultiseriesModel;

    /**
     * Start index of the next chunk, advanced by each chunk's row count in newChunk.
     */
    private long rowIndexForCurrentChunk = 0;

    public ReaderWorkerWithTimeSeriesStreamer(
            boolean isMultiseries,
            ITimeSeriesRegressionPredictor predictor,
            String forecastPoint,
            Logger logger,
            BlockingQueue<Message> batchRequests,
            Iterator<LinkedHashMap<String, ?>> iterator,
            boolean failFast,
            AtomicBoolean errored,
            long timeout
    ) {
        this.isMultiseriesModel = isMultiseries;
        this.predictor = predictor;
        this.forecastPoint = TimeUtils.toMilliseconds(forecastPoint, predictor.getDateFormat());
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
                    + (success ? "Successfully." : "Unsuccessfully.") + " Chunks created=["+ batchId +"]");
        } catch (Throwable throwable) {
            BatchExecutor.handleErrorInThread(logger, failFast, errored, throwable);
            throw new RuntimeException(throwable);
        } finally {
            try {
                batchRequests.put(new Message(null, null, -1, -1, true));
            } catch (InterruptedException interruptedException) {
                logger.error("Could not terminate.", interruptedException);
            }
        }
        return;
    }

    private void chunks() {
        state = States.READING_DATA;
        Deque<LinkedHashMap<String, ?>> dataRows = new ArrayDeque<>();
        Deque<LinkedHashMap<String, ?>> predictionRows = new ArrayDeque<>();

        while (iterator.hasNext()) {
            LinkedHashMap<String, ?> row = iterator.next();

            // The deques still hold the previous series, so it is trimmed and queued before the
            // new row is placed.
            if (this.isMultiseriesModel && isNewSeries(seenSeriesIds, row)) {
                // Assuming the input data is sorted by (Series ID, Timestamp)
                if (!dataRows.isEmpty()) {
                    maintainSeriesWindow(dataRows);
                }
                completeSeriesAndFlushBatch(dataRows, predictionRows);
            }

            // An empty target is allowed before the forecast point; such rows stay in the history.
            boolean allowEmptyTargetInFdw = this.forecastPoint != null && TimeUtils.toMilliseconds(
                    (String) row.get(predictor.getDateColumnName()),
                    predictor.getDateFormat()
            ) < this.forecastPoint;
            // The target column is the model info "Target-Name" up to its first space; for
            // example, "sales (units)" gives "sales".
            String targetName = ((String) this.predictor.getModelInfo().get("Target-Name")).split(" ")[0];
            // The switch happens once per series. Every later row goes to predictionRows, with or
            // without a target, until completeSeriesAndFlushBatch resets the state.
            if (row.get(targetName).equals("") && !allowEmptyTargetInFdw && state.equals(States.READING_DATA)) {
                state = States.READING_EMPTY_ROWS;
            }
            if (state.equals(States.READING_DATA)) {
                if (!dataRows.isEmpty()) {
                    long timestamp = TimeUtils.toMilliseconds(
                            (String) dataRows.peekLast().get(predictor.getDateColumnName()),
                            predictor.getDateFormat()
                    );
                    long timestamp2 = TimeUtils.toMilliseconds(
                            (String) row.get(predictor.getDateColumnName()),
                            predictor.getDateFormat()
                    );
                    // History timestamps must rise strictly, so equal timestamps are rejected too.
                    if (timestamp >= timestamp2) {
                        throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
                    }
                }
                dataRows.add(row);
            }
            if (state.equals(States.READING_EMPTY_ROWS)) {
                predictionRows.add(row);
            }
        }
        // The last series is trimmed and queued after the loop, because no series change follows
        // it.
        if (!dataRows.isEmpty()) {
            maintainSeriesWindow(dataRows);
        }
        completeSeriesAndFlushBatch(dataRows, predictionRows);
    }

    private void completeSeriesAndFlushBatch(
            Deque<LinkedHashMap<String, ?>> dataRows,
            Deque<LinkedHashMap<String, ?>> predictionRows
    ) {
        Message batch = null;
        if (!dataRows.isEmpty()) {
            // Copies the deques into a new list, history first and then the rows to predict, so
            // clearing them below leaves the queued chunk intact.
            ArrayList<LinkedHashMap<String, ?>> mergedRows = new ArrayList<>(dataRows);
            mergedRows.addAll(predictionRows);
            batch = newChunk(mergedRows);
        } else if (!predictionRows.isEmpty()) {

        }
        dataRows.clear();
        predictionRows.clear();
        // Resets the state so the next series starts by reading history again.
        state = States.READING_DATA;
        if (batch == null || batch.getInput().isEmpty()) {
            return;
        }
        try {
            // A chunk not taken within the timeout is offered again until it is taken or the run
            // has failed.
            while (!this.batchRequests.offer(
                    batch,
                    this.timeout, TimeUnit.MILLISECONDS)) {
                if (this.errored.get()) {
                    throw new RuntimeException("Could not queue chunk: the run has failed.");
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Numbers chunks in order; for example, chunks of 5 and 3 rows start at indexes 0 and 5, and
     * the next starts at 8.
     */
    private Message newChunk(ArrayList<LinkedHashMap<String, ?>> dataRows) {
        if (dataRows.isEmpty()) {
            return null;
        }
        Message message = new Message(dataRows, null, batchId++, rowIndexForCurrentChunk, false);
        rowIndexForCurrentChunk += dataRows.size();
        return message;
    }

    /**
     * Drops rows from the front that come before the point reached BACKWARD from the forecast
     * point, or from the last row when it is null. The count is effectiveFdw + 1; for example, 7
     * gives 8.
     */
    public void maintainSeriesWindow(Deque<LinkedHashMap<String, ?>> dataRows) {
        int backwardCount;
        backwardCount  = getDeltaCountBackward(1);
        backwardCount += 1;

        long minTs = getMinTsRequired(
                dataRows,
                backwardCount,
                this.forecastPoint
        );
        long currentMinTs = TimeUtils.toMilliseconds(
                (String) dataRows.peekFirst().get(predictor.getDateColumnName()),
                predictor.getDateFormat()
        );
        // At least one row is always kept, even if all rows come before the window.
        while(currentMinTs < minTs && dataRows.size() > 1){
            dataRows.pop();
            currentMinTs = TimeUtils.toMilliseconds(
                    (String) dataRows.getFirst().get(predictor.getDateColumnName()),
                    predictor.getDateFormat()
            );
        }
    }

    public int getDeltaCountBackward(int fdWindowsCount) {
        return this.effectiveFdw + (fdWindowsCount - 1);
    }

    public long getMinTsRequired(
            Deque<LinkedHashMap<String, ?>> dataRows,
            int backwardCount,
            Long forecastPoint
    ) {
        long maxTimestamp = batchMaxTimestamp(dataRows, forecastPoint);
        return getTsRequired(maxTimestamp, backwardCount, Directions.BACKWARD);
    }

    public long batchMaxTimestamp(Deque<LinkedHashMap<String, ?>> dataRows, Long forecastPoint) {
        long maxTimestamp;
        if (forecastPoint == null) {
            maxTimestamp = TimeUtils.toMilliseconds(
                    (String) dataRows.getLast().get(predictor.getDateColumnName()),
                    predictor.getDateFormat()
            );
        } else {
            maxTimestamp = forecastPoint;
        }
        return maxTimestamp;
    }

    /**
     * FORWARD maps to customFind's flag true and BACKWARD to false; the unit is the predictor's
     * time step.
     */
    long getTsRequired(long maxTimestamp, int backwardCount, Directions direction) {
        String timeUnit = (String) predictor.getTimeStep().getValue();
        if (direction == Directions.FORWARD) {
            return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), true);
        }
        return Utils.customFind(maxTimestamp, backwardCount, DRTimeUnit.getEnum(timeUnit), false);
    }

    /**
     * Also records the new id in prevSeriesId and seenSeriesIds, so it must run once per row.
     */
    private boolean isNewSeries(Set<String> seenSeriesIds, LinkedHashMap<String, ?> row) {
        String seriesId = (String)row.get(predictor.getSeriesIdColumnName());
        boolean isNewSeries = !seriesId.equals(prevSeriesId);
        if (isNewSeries) {
            if (seenSeriesIds.contains(seriesId)) {
                // This should never happen with sorted data
                throw new RuntimeException("Dataset is malformed: rows should be ordered by (Series ID, Timestamp)");
            }  else {
                seenSeriesIds.add(seriesId);
                prevSeriesId = seriesId;
            }
        }
        return isNewSeries;
    }
}

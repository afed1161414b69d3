/*
 * Base scorer that wraps a predictor and scores one chunk message at a time. process walks the
 * chunk's rows and hands each row to the subclass's predict, then converts each returned
 * ScoreAdapter into an output row with toRow. It returns a message carrying the original rows, the
 * results in the same order, the chunk index, the last-chunk flag and the time the loop took.
 * Subclasses supply predict and retrieveScoreNames, and the logger is created lazily when none was
 * injected.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.prediction.ExplanationParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAdapter<PredictorT>
        implements IScorer {
    protected final PredictorT predictor;
    protected String[] scoreNames;
    protected volatile Logger logger;
    protected Set<String> passthroughColumns;

    protected ExplanationParams params;

    protected AbstractAdapter(final PredictorT predictor) {
        this(predictor, null, BatchExecutorBuilder.CHUNK_SIZE_DEFAULT, new HashSet<>(),null);
    }

    protected AbstractAdapter(final PredictorT predictor, Logger logger, int chunkSize, Set<String> passthroughColumns, ExplanationParams params) {
        this.predictor = predictor;
        this.logger = logger;
        this.chunkSize = chunkSize;
        this.passthroughColumns = passthroughColumns;
        this.params = params;
    }

    @Override
    public Message process(final Message requestMessage) {
        int chunkIndex = requestMessage.getChunkIndex();
        ArrayList<LinkedHashMap<String, ?>> results = new ArrayList<>(requestMessage.getInput().size());

        // no errors are collected here, the list stays empty
        List<String> errors = new ArrayList<>();

        // contains lines/rows
        ArrayList<LinkedHashMap<String, ?>> rowsToScore = requestMessage.getInput();

        long startExecutionTime = System.nanoTime();

        for (int rowIndex = 0; rowIndex < rowsToScore.size(); rowIndex++) {
            // 1-based position of the row in the whole input, used only in the debug log; the cast
            // to long keeps the product from overflowing int. With chunkSize 150, chunk 2 and row
            // 0, this is 2 * 150 + 0 + 1 = 301.
            long absoluteRowIndex = (long) chunkIndex * chunkSize + rowIndex + 1;
            LinkedHashMap<String, ?> row = rowsToScore.get(rowIndex);

            long start = System.nanoTime();
            ScoreAdapter<?> score = predict(row);
            long end = System.nanoTime();

            // also drops the debug if debug level is not enabled
            getLogger().debug("{row_index:[{}],{},elapsed_nanoseconds:[{}]}", absoluteRowIndex, score, (end - start));

            LinkedHashMap<String, ?> result = score.toRow();
            results.add(result);
        }

        long endExecutionTime = System.nanoTime();
        // The duration covers the whole row loop, including the debug logging, not only the
        // predict calls.
        Duration duration = Duration.ofNanos(endExecutionTime - startExecutionTime);

        return new Message(rowsToScore, results, requestMessage.getChunkIndex(), -1, requestMessage.isLast(), errors, duration);
    }

    protected abstract ScoreAdapter<?> predict(LinkedHashMap<String, ?> row);

    protected String[] getScoreNames() {
        // The subclass computes the names on the first call, and later calls return the value kept
        // in scoreNames.
        if (this.scoreNames == null) {
            this.scoreNames = retrieveScoreNames();
        }

        return this.scoreNames;
    }

    protected abstract String[] retrieveScoreNames();

    protected Logger getLogger() {
        // Double-checked locking on the volatile field. A null logger, such as the one the
        // one-argument constructor passes, is replaced once by a logger for AbstractAdapter, and
        // later calls skip the lock.
        if (this.logger == null) {
            synchronized (this) {
                if (this.logger == null) {
                    this.logger = LoggerFactory.getLogger(AbstractAdapter.class);
                }
            }
        }
        return this.logger;
    }

    private int chunkSize;
}

/*
 * Base for scorers that run a predictor over one chunk of rows at a time. process sends each row
 * through the subclass's predict and converts the result into an output row. An
 * IllegalArgumentException is logged and recorded, then either rethrown under fail-fast or
 * replaced by a row of empty strings under the score names. The returned Message carries the input
 * rows, one result per row in input order, the errors and the chunk's elapsed time. Score names
 * and the logger are resolved on first use.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;
import com.dorralin.prediction.ExplanationParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAdapter<PredictorT> implements IScorer {

    protected final PredictorT predictor;

    protected String[] scoreNames;

    protected volatile Logger logger;

    protected Set<String> passthroughColumns;

    protected ExplanationParams params;

    /**
     * Used only to turn a chunk index back into a row number, so it must equal the rows per chunk
     * for reported row numbers to be right.
     */
    private int chunkSize;

    private boolean failFast;

    protected AbstractAdapter(PredictorT predictor) {
        // Defaults: logger resolved later, 150 rows per chunk, no passthrough columns, fail-fast
        // off, no explanation params.
        this(predictor, null, 150, new HashSet<>(), false, null);
    }

    protected AbstractAdapter(PredictorT predictor, Logger logger, int chunkSize, Set<String> passthroughColumns, boolean failFast, ExplanationParams params) {
        this.predictor = predictor;
        this.logger = logger;
        this.chunkSize = chunkSize;
        this.passthroughColumns = passthroughColumns;
        this.failFast = failFast;
        this.params = params;
    }

    @Override
    public Message process(Message requestMessage) {
        int chunkIndex = requestMessage.getChunkIndex();
        final ArrayList<LinkedHashMap<String, ?>> results = new ArrayList<>(requestMessage.getInput().size());
        final List<String> errors = new ArrayList<>();
        ArrayList<LinkedHashMap<String, ?>> rowsToScore = requestMessage.getInput();

        long startExecutionTime = System.nanoTime();
        for (int rowIndex = 0; rowIndex < rowsToScore.size(); rowIndex++) {
            // One-based row number across the whole input: chunk 2, chunkSize 150, rowIndex 4
            // gives 2*150 + 4 + 1 = 305; the long casts keep large inputs from overflowing int.
            long absoluteRowIndex = (long) chunkIndex * chunkSize + (long) rowIndex + 1L;
            LinkedHashMap<String, ?> row = rowsToScore.get(rowIndex);

            LinkedHashMap<String, ?> result;
            try {
                long start = System.nanoTime();
                ScoreAdapter<?> score = predict(row);
                long end = System.nanoTime();
                getLogger().debug("{row_index:[{}],{},elapsed_nanoseconds:[{}]}", absoluteRowIndex, score, (end - start));
                result = score.toRow();
            } catch (IllegalArgumentException validationException) {
                String errorMessage = absoluteRowIndex + " row couldn't be scored. " + validationException.getMessage();
                getLogger().error(errorMessage);
                errors.add(errorMessage);

                if (failFast) {
                    // Rethrown only after the error is logged and added to the list.
                    throw validationException;
                }

                // The placeholder keeps exactly one result per input row so result positions still
                // match rows; its keys are the score names.
                LinkedHashMap<String, Object> errorResult = new LinkedHashMap<>();
                for (String label : this.getScoreNames()) {
                    errorResult.put(label, "");
                }
                result = errorResult;
            }
            results.add(result);
        }
        long endExecutionTime = System.nanoTime();
        Duration duration = Duration.ofNanos(endExecutionTime - startExecutionTime);
        // The duration spans the whole row loop, including per-row debug logging.
        return new Message(rowsToScore, results, requestMessage.getChunkIndex(), -1L, requestMessage.isLast(), errors, duration);
    }

    protected abstract ScoreAdapter<?> predict(LinkedHashMap<String, ?> row);

    /**
     * Computed on the first call and cached for later calls.
     */
    protected String[] getScoreNames() {
        if (scoreNames == null) {
            scoreNames = retrieveScoreNames();
        }
        return scoreNames;
    }

    protected abstract String[] retrieveScoreNames();

    /**
     * Double-checked locking; the volatile field ensures other threads see the logger only once it
     * is fully assigned.
     */
    protected Logger getLogger() {
        if (logger == null) {
            synchronized (this) {
                if (logger == null) {
                    logger = LoggerFactory.getLogger(AbstractAdapter.class);
                }
            }
        }
        return logger;
    }
}

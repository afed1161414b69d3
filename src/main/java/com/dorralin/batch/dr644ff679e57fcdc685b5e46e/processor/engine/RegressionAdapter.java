/*
 * Fits a regression predictor to AbstractAdapter: each row is scored to one double and wrapped in
 * a RegressionScoreAdapter under a single configured prediction name. Explanations are asked for
 * only when explanation params were given.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Set;

import org.slf4j.Logger;

class RegressionAdapter extends AbstractAdapter<IRegressionPredictor> {
    /**
     * Kept as a one-element array because retrieveScoreNames returns String[]; the same array is
     * returned on every call.
     */
    private final String[] predictionName;

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName, Logger logger,
                             int chunkSize, final Set<String> passthroughColumns, boolean failFast,
                             ExplanationParams params) {
        super(predictor, logger, chunkSize, passthroughColumns, failFast, params);
        this.predictionName = new String[] {predictionName};
    }

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName) {
        super(predictor);
        this.predictionName = new String[] {predictionName};
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predictionName;
    }

    @Override
    protected ScoreAdapter<Double> predict(LinkedHashMap<String, ?> row) {
        // IllegalArgumentException passes through unchanged, and any other exception is wrapped in
        // one, so callers handle a single exception type.
        try {
            if (this.params == null) {
                double score = this.predictor.score(row);
                return new ScoreAdapter.RegressionScoreAdapter(score, params, null,
                        predictionName[0], row, passthroughColumns);
            } else {
                Score<Double> score = this.predictor.scoreWithExplanations(row, this.params);
                return new ScoreAdapter.RegressionScoreAdapter(score.getScore(), params, score.getPredictionExplanation(),
                        predictionName[0], row, passthroughColumns);
            }
        } catch (IllegalArgumentException validationError) {
            throw validationError;
        } catch (Exception unexpectedError) {
            throw new IllegalArgumentException(unexpectedError);
        }
    }
}

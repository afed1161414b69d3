/*
 * Wraps a regression predictor so that each input row is scored into one named prediction column,
 * with optional explanations. predict calls the predictor and packs the score, the explanation
 * list, the row and the passthrough column set into a RegressionScoreAdapter, which later builds
 * the output row. retrieveScoreNames reports that one column name.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Set;

import org.slf4j.Logger;

class RegressionAdapter extends AbstractAdapter<IRegressionPredictor> {

    /**
     * A one-element array so retrieveScoreNames can return it as is; predict uses element 0 as the
     * output column name.
     */
    private final String[] predictionName;

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName, Logger logger,
                             int chunksSize, Set<String> passthroughColumns, ExplanationParams params) {
        super(predictor, logger, chunksSize, passthroughColumns, params);
        this.predictionName = new String[]{predictionName};
    }

    public RegressionAdapter(IRegressionPredictor predictor, String predictionName) {
        super(predictor);
        this.predictionName = new String[]{predictionName};
    }

    @Override
    protected String[] retrieveScoreNames() {
        return predictionName;
    }

    @Override
    protected ScoreAdapter<Double> predict(LinkedHashMap<String, ?> row) {
        try {
            // With no ExplanationParams the plain score call is used and null explanations are
            // passed on; the ScoreAdapter then adds no explanation columns, because its params is
            // null.
            if (params == null) {
                double score = predictor.score(row);
                return new ScoreAdapter.RegressionScoreAdapter(score, params, null, predictionName[0], row, this.passthroughColumns);
            } else {
                Score<Double> score = predictor.scoreWithExplanations(row, params);
                return new ScoreAdapter.RegressionScoreAdapter(score.getScore(),params, score.getPredictionExplanation(), predictionName[0], row, this.passthroughColumns);
            }

        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}

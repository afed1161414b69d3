/*
 * Scores one row at a time with a classification predictor and wraps the per-class score map in a
 * ClassificationScoreAdapter. The adapter also receives the params, the score names, the input row
 * and the passthrough columns. With null params only the score map is produced; otherwise the
 * predictor's explanation is attached. Score names are the predictor's class labels.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class MulticlassAdapter extends AbstractAdapter<IClassificationPredictor> {

    MulticlassAdapter(IClassificationPredictor predictor,
                      Logger logger,
                      int chunkSize,
                      Set<String> passthroughColumns,
                      ExplanationParams params) {
        super(predictor, logger, chunkSize, passthroughColumns, params);
    }

    /**
     * Only the predictor is given; chunk size, logger, passthrough columns and params are set by
     * the base class's one-argument constructor.
     */
    MulticlassAdapter(IClassificationPredictor predictor){
        super(predictor);
    }

    @Override
    protected ScoreAdapter<Map<String, Double>> predict(LinkedHashMap<String, ?> row) {
        try {
            if (params == null) {
                Map<String, Double> score = predictor.score(row);
                return new ScoreAdapter.ClassificationScoreAdapter(score,
                        params,
                        null,
                        super.getScoreNames(),
                        row,
                        passthroughColumns);
            } else {
                Score<Map<String, Double>> score = predictor.scoreWithExplanations(row, params);
                return new ScoreAdapter.ClassificationScoreAdapter(score.getScore(),
                        params,
                        score.getPredictionExplanation(),
                        super.getScoreNames(),
                        row,
                        passthroughColumns);
            }
        } catch (IllegalArgumentException validationError){
            throw validationError;
        } catch (Exception unexpectedError){
            throw new IllegalArgumentException(unexpectedError);
        }
    }

    /**
     * For the Multiclassification predictor the score names are its class labels.
     */
    @Override
    protected String[] retrieveScoreNames() {
        return predictor.getClassLabels();
    }
}

/*
 * Adapts a classification predictor to AbstractAdapter by scoring one row at a time. Each result
 * becomes a ClassificationScoreAdapter that carries the row, the passthrough columns and the score
 * names, which come from the predictor's class labels. When explanation parameters are set the
 * predictor is asked for scores with explanations; otherwise it returns plain scores and the
 * explanation argument is null.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.Score;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class MulticlassAdapter extends AbstractAdapter<IClassificationPredictor> {

    MulticlassAdapter(final IClassificationPredictor predictor, final Logger logger, final int batchSize,
                      final Set<String> passthroughColumns, final boolean failFast,
                      final ExplanationParams explanationsParams) {
        super(predictor, logger, batchSize, passthroughColumns, failFast, explanationsParams);
    }

    MulticlassAdapter(final IClassificationPredictor predictor) {
        super(predictor);
    }

    @Override
    protected ScoreAdapter<Map<String, Double>> predict(final LinkedHashMap<String, ?> row) {
        try {
            if (this.params == null) {
                Map<String, Double> score = predictor.score(row);
                return new ScoreAdapter.ClassificationScoreAdapter(score, params, null, super.getScoreNames(),
                        row, passthroughColumns);
            } else {
                Score<Map<String, Double>> score = predictor.scoreWithExplanations(row, params);
                return new ScoreAdapter.ClassificationScoreAdapter(score.getScore(), params,
                        score.getPredictionExplanation(), super.getScoreNames(), row, passthroughColumns);
            }
        } catch (IllegalArgumentException validationError) {
            // Validation errors pass through as they are.
            throw validationError;
        } catch (Exception unexpectedError) {
            // Any other exception, checked or not, is wrapped, so predict only ever throws
            // IllegalArgumentException.
            throw new IllegalArgumentException(unexpectedError);
        }


    }

    @Override
    protected String[] retrieveScoreNames() {
        // The class labels become the score names passed into every ClassificationScoreAdapter.
        return this.predictor.getClassLabels();
    }
}

/*
 * Deprecated row predictor that returns a score map keyed by class for one row.
 */
package com.dorralin.prediction;

import java.util.Map;

@Deprecated
public interface MulticlassPredictor extends Predictor {
    Map<String, Double> classificationScore(Row test_row) throws Exception;
}

/*
 * Scores one row map or several rows into a single number, optionally with explanations built from
 * the default or the given parameters, and publishes a score event.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface IRegressionPredictor extends IPredictorInfo, IEventProvider<RegressionScoreEventInfo> {
    double score(Map<String, ?> features);
    double score(Iterable<?> rows);
    Score<Double> scoreWithExplanations(Map<String, ?> features);
    Score<Double> scoreWithExplanations(Iterable<?> rows);
    Score<Double> scoreWithExplanations(Map<String, ?> features, ExplanationParams params);
    Score<Double> scoreWithExplanations(Iterable<?> rows, ExplanationParams params);
}

/*
 * Scores one row map or several rows into per-class values keyed by label, optionally with
 * explanations built from the default or the given parameters. It also offers a score event that
 * handlers can subscribe to.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface IClassificationPredictor extends IPredictorInfo, IEventProvider<ClassificationScoreEventInfo> {
    String[] getClassLabels();
    Map<String, Double> score(Map<String, ?> features);
    Map<String, Double> score(Iterable<?> rows);
    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> features);
    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> rows);
    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> features, ExplanationParams params);
    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> rows, ExplanationParams params);
}

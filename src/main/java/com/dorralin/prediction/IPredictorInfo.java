/*
 * Describes a model: its id, its features mapped to Java types in insertion order, its predictor
 * class, default explanation settings and further model details as text pairs.
 */
package com.dorralin.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IPredictorInfo {
    String getModelId();
    LinkedHashMap<String, Class> getFeatures();
    Class<?> getPredictorClass();
    ExplanationParams getDefaultPredictionExplanationParams();
    Map<String, String> getModelInfo();
}

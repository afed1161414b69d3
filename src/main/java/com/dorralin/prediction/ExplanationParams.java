/*
 * Settings for computing explanations: low and high thresholds, a cap on how many explanations to
 * produce, the explanation type and per-feature impact data. Each with method returns a params
 * object that carries the one changed setting.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface ExplanationParams {
    double getThresholdLow();
    ExplanationParams withThresholdLow(double threshold);
    double getThresholdHigh();
    ExplanationParams withThresholdHigh(double threshold);
    int getMaxCodes();
    ExplanationParams withMaxCodes(int maxCodes);
    Explanation.ExplanationType getType();
    ExplanationParams withType(Explanation.ExplanationType type);
    Map<String, FeatureImpact<?>> getFeatureImpact();
    ExplanationParams withFeatureImpact(Map<String, FeatureImpact<?>> featureImpact);

    /**
     * Per-feature sample values and weights, where weights[i] belongs to the value at index i.
     */
    interface FeatureImpact<T> {
        String getFeatureName();
        T[] getFeatureValues();
        double[] getWeights();

    }

}

/*
 * Keeps explanation settings in final fields. Each with method builds a new instance that differs
 * in that one value and leaves the receiver unchanged. The feature-impact map is passed along by
 * reference, so every derived instance shares the same map.
 */
package com.dorralin.prediction;

import java.util.Map;

public class ExplanationParamsImpl implements ExplanationParams {
    private final int maxCodes;
    private final double thresholdHigh;
    private final double thresholdLow;
    private final Explanation.ExplanationType type;
    private final Map<String, FeatureImpact<?>> featureImpact;

    /**
     * The constructor takes the high threshold before the low one, and every with method relies on
     * this argument order.
     */
    public ExplanationParamsImpl(int maxCodes, double thresholdHigh, double thresholdLow, Explanation.ExplanationType type, Map<String, FeatureImpact<?>> featureImpact) {
        this.maxCodes = maxCodes;
        this.thresholdHigh = thresholdHigh;
        this.thresholdLow = thresholdLow;
        this.type = type;
        this.featureImpact = featureImpact;
    }

    @Override
    public double getThresholdLow() {
        return thresholdLow;
    }

    @Override
    public ExplanationParams withThresholdLow(double v) {
        // The new value goes into the low-threshold slot, which is third in the constructor.
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, v, type, featureImpact);
    }

    @Override
    public double getThresholdHigh() {
        return thresholdHigh;
    }

    @Override
    public ExplanationParams withThresholdHigh(double v) {
        return new ExplanationParamsImpl(maxCodes, v, thresholdLow, type, featureImpact);
    }

    @Override
    public int getMaxCodes() {
        return maxCodes;
    }

    @Override
    public ExplanationParams withMaxCodes(int i) {
        return new ExplanationParamsImpl(i, thresholdHigh, thresholdLow, type, featureImpact);
    }

    @Override
    public Explanation.ExplanationType getType() {
        return type;
    }

    @Override
    public ExplanationParams withType(Explanation.ExplanationType explanationType) {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, thresholdLow, explanationType, featureImpact);
    }

    @Override
    public Map<String, FeatureImpact<?>> getFeatureImpact() {
        return featureImpact;
    }

    @Override
    public ExplanationParams withFeatureImpact(Map<String, FeatureImpact<?>> map) {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, thresholdLow, type, map);
    }
}

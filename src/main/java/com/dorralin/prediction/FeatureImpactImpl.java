/*
 * Holds one feature's name with parallel arrays of values and weights. The getters return the same
 * arrays the constructor was given, so a change made through a getter is seen by every holder.
 */
package com.dorralin.prediction;

public class FeatureImpactImpl<T> implements ExplanationParams.FeatureImpact<T> {
    private final String featureName;
    private final T[] values;
    private final double[] weights;

    public FeatureImpactImpl(String featureName, T[] values, double[] weights) {
        this.featureName = featureName;
        this.values = values;
        this.weights = weights;
    }

    @Override
    public String getFeatureName() {
        return featureName;
    }

    @Override
    public T[] getFeatureValues() {
        return values;
    }

    @Override
    public double[] getWeights() {
        return weights;
    }
}

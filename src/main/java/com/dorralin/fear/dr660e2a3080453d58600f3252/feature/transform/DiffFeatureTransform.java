package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

/**
 * Diff transform. This computes the difference between two numeric features (feature1, feature2).
 *
 */
class DiffFeatureTransform extends BaseFeatureTransform implements FeatureTransform {


    /**
     * Constructor
     *
     * @param name the name of the transform.
     * @param feature1 the name of the first numeric feature
     * @param feature2 the name of the second numeric feature
     */
    DiffFeatureTransform(String name, String feature1, String feature2) {
        super(name, feature1, feature2);
    }

    /**
     * Gets the name of this transform.
     * @return the name of this transform
     */
    @Override
    public String getName() {
        return getFeatureName();
    }

    /**
     * Gets the names of the parents.
     * @return an array of parent names. Can be null.
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * This transform computes the difference between the two numeric fields.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
        // Computes first minus second; NaN in either input gives NaN, since there is no check for
        // missing values.
        double diff = features.get(0).getDoubleValue() - features.get(1).getDoubleValue();
        return new NumericFeature(getFeatureName(), diff);
    }

    @Override
    public String toString() {
        return String.format("%s - DIFF(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}

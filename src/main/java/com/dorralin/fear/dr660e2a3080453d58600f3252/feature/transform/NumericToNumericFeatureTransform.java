package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

/**
 * Transform from numeric to numeric value. This passes the parent's double value through.
 *
 */
class NumericToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Construct a NumericToNumericFeatureTransform object.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name to use for input feature
     */
    NumericToNumericFeatureTransform(String name, String parent) {
        super(name, parent);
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
     * Transform the passed numeric feature.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {

        Feature f = features.get(0);
        // The value passes through unchanged, NaN included.
        return new NumericFeature(getFeatureName(), f.getDoubleValue());
    }

    @Override
    public String toString() {
        return String.format("%s - NUMERIC_TO_NUMERIC(%s)", getFeatureName(), getParents()[0]);
    }
}

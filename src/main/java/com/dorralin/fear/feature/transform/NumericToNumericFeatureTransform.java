/*
 * Copies a single numeric input under a new feature name and leaves the value unchanged.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

class NumericToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    NumericToNumericFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature f = features.get(0);
        // No check is made, so NaN and infinite values pass straight through; only the name
        // differs from the input.
        return new NumericFeature(getFeatureName(), f.getDoubleValue());
    }

    @Override
    public String toString() {
        return String.format("%s - NUMERIC_TO_NUMERIC(%s)", getFeatureName(), getParents()[0]);
    }
}

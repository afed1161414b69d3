/*
 * Subtracts the second numeric input from the first, in parent order, and emits the difference
 * under this transform's name.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

class DiffFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    DiffFeatureTransform(String name, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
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
        // There is no missing-value check, so NaN on either side makes the result NaN under IEEE
        // arithmetic. For example, 10 and 3 give 7.0, while 10 and NaN give NaN.
        double diff = features.get(0).getDoubleValue() - features.get(1).getDoubleValue();
        return new NumericFeature(getFeatureName(), diff);
    }

    @Override
    public String toString() {
        return String.format("%s - DIFF(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }

}

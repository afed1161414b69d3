/*
 * Turns the first input feature's double value into a string feature that carries this transform's
 * name. NaN becomes an empty string, whole numbers are written without a fractional part, and all
 * other values use Double's own text form.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Transformation from a floating point number to its string representation.
 */
class NumericToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    NumericToStringFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature f = features.get(0);
        double d = f.getDoubleValue();
        String value;
        if (Double.isNaN(d)) {
            value = "";
        } else if (d == Math.floor(d)) {
            value = Long.toString((long)d);
        } else {
            value = Double.toString(d);
        }
        return new StringFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - NUMERIC_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

/*
 * Renders a numeric input as an integer string, dropping any fractional part.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

class IntToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    IntToStringFeatureTransform(String name, String parent) {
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
        double d = f.getDoubleValue();
        String result;
        // NaN becomes an empty string, because the long cast would otherwise turn it into "0".
        if (Double.isNaN(d)) {
            result = "";
        } else {
            // The long cast truncates toward zero, so 3.9 gives "3" and -2.9 gives "-2"; values
            // beyond the long range clamp to its limits.
            result = Long.toString((long) d);
        }

        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }

}

/*
 * Renders a numeric input as text, printing whole numbers without a decimal part and NaN as an
 * empty string.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

class NumericToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    NumericToStringFeatureTransform(String name, String parent) {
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
        String value;
        // Checked first because NaN never equals its own floor, so it would otherwise reach
        // Double.toString and print as "NaN".
        if (Double.isNaN(d)) {
            value = "";
        } else if (d == Math.floor(d)) {
            value = Long.toString((long) d);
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

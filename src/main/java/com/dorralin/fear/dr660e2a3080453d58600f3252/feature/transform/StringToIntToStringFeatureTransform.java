/*
 * Reads the first input feature as text, parses it as a double and writes the whole-number part
 * back as a string feature. Text that is NaN or cannot be parsed gives an empty string.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Transformation from one text feature to the other one.
 *
 * e.g. "1.03" to "1"
 */
class StringToIntToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    StringToIntToStringFeatureTransform(String name, String parent) {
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
        String v = f.getStringValue();

        String result;

        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d)) {
                result = "";
            } else {
                // The long cast truncates toward zero, so "1.03" becomes "1" and "-2.7" becomes
                // "-2".
                result = Long.toString((long)d);
            }
        } catch (Exception e) {
            result = "";
        }

        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

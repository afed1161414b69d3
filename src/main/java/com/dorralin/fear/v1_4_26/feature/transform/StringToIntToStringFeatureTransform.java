/*
 * Turns the string value of the single parent feature into a string holding that value's
 * whole-number part, under this transform's own feature name. The text is parsed as a double and
 * truncated toward zero. Text that fails to parse, or that parses to NaN, becomes an empty string.
 */
package com.dorralin.fear.v1_4_26.feature.transform;

import com.dorralin.fear.v1_4_26.feature.Feature;
import com.dorralin.fear.v1_4_26.feature.FeatureSource;
import com.dorralin.fear.v1_4_26.feature.StringFeature;

/**
 * Transform to returns string of integer value of string parent.
 *
 */
class StringToIntToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {
    StringToIntToStringFeatureTransform(String name, String parent) {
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
        String v = f.getStringValue();
        String result;
        // String.toString(Number.toLong(Number)).
        // Rule is that if string value is intable numerical just convert else output empty string
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d)) {
                result = "";
            } else {
                // The cast drops the fraction toward zero, so "3.9" gives "3" and "-2.7" gives
                // "-2". Infinities clamp to the long limits, so "1e400" gives the digits of
                // Long.MAX_VALUE.
                result = Long.toString((long) d);
            }
        } catch (Exception e) {
            // Catching Exception also covers a null string value, which parseDouble rejects with a
            // NullPointerException.
            result = "";
        }
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

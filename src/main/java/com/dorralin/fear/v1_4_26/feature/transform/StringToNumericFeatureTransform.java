/*
 * Parses the single parent's string value into a numeric feature and treats missing input
 * differently from malformed input. An empty string becomes NaN, while text that does not parse
 * becomes the replacement given at construction.
 */
package com.dorralin.fear.v1_4_26.feature.transform;

import com.dorralin.fear.v1_4_26.feature.Feature;
import com.dorralin.fear.v1_4_26.feature.FeatureSource;
import com.dorralin.fear.v1_4_26.feature.NumericFeature;

/**
 * Transform to extract numeric value from string of float.
 *
 */
class StringToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Value reported when a non-empty string fails to parse.
     */
    private final double replacement;

    StringToNumericFeatureTransform(String name, String parent, double replacement) {
        super(name, parent);
        this.replacement = replacement;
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
        String s = f.getStringValue();
        double value;
        // Whitespace-only text is not empty here, so " " reaches parseDouble, fails after
        // trimming, and yields the replacement rather than NaN.
        if (s.length() == 0) {
            value = Double.NaN;
        } else {
            try {
                // Accepts forms such as "1e3" and "NaN"; the latter gives NaN without using the
                // replacement.
                value = Double.parseDouble(s);
            } catch (Exception e) {
                value = replacement;
            }
        }
        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_NUMERIC(%s)", getFeatureName(), getParents()[0]);
    }
}

/*
 * Parses a string input into a numeric feature. Empty strings become NaN, while unparsable text
 * becomes replacement.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

class StringToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Used only for non-empty strings that Double.parseDouble rejects.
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
        // Empty input is treated as missing, so it gives NaN even when replacement holds a
        // different value.
        if (s.length() == 0) {
            value = Double.NaN;
        }

        else {
            try {
                // parseDouble trims surrounding whitespace, so " 4.5 " gives 4.5; with a
                // replacement of -1, "abc" gives -1.0.
                value = Double.parseDouble(s);
            } catch (Exception e) {
                value = this.replacement;
            }
        }

        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_NUMERIC(%s)", getFeatureName(), getParents()[0]);
    }

}

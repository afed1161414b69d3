/*
 * Parses the first input feature's text into a numeric feature. Empty text is treated as missing
 * and becomes NaN. Text that does not parse becomes the replacement value supplied when the
 * transform was built.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

/**
 * Transformation from a text feature to a numeric one.
 */
class StringToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * This value is used only for non-empty text that Double.parseDouble rejects, such as "abc".
     */
    private final double replacement;

    StringToNumericFeatureTransform(String name, String parent, double replacement) {
        super(name, parent);
        this.replacement = replacement;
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
        String s = f.getStringValue();
        double value;
        // Empty text is checked before parsing so that it maps to NaN and never to the replacement
        // value.
        if (s.length() == 0) {
            value = Double.NaN;
        } else {
            try {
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

/*
 * Normalizes a numeric string to integer text: it parses the string as a double, truncates toward
 * zero and prints the result as a long.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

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

        try {
            // Any parse failure, including a null value, is caught and gives an empty string. For
            // example, "12.7" gives "12", "-3.9" gives "-3" and "abc" gives "".
            double d = Double.parseDouble(v);

            // The text "NaN" parses successfully to NaN, so it is handled here and also yields an
            // empty string.
            if (Double.isNaN(d)) {
                result = "";
            } else {
                result = Long.toString((long) d);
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

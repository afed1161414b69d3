/*
 * Runs the numeric date extraction of its parent class and renders the result as text.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

class DateToStringFeatureTransform extends DateToNumericFeatureTransform {

    DateToStringFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent, replacement, date_type);
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature feature = super.transform(features);
        double v = feature.getDoubleValue();
        String result;
        // NaN, whether it comes from the getter or from a NaN replacement, becomes an empty
        // string.
        if (Double.isNaN(v)) {
            result = "";
        } else {
            // The int cast drops any fraction, so a non-NaN replacement of 2.5 prints "2".
            result = Integer.toString((int) v);
            // Only week values are zero-padded to two digits: week 5 gives "05", while month 5
            // stays "5".
            if (this.date_type == 'U' && 0 <= v && v < 10) {
                result = "0" + result;
            }
        }

        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_STRING(%s, \"%s\")", getFeatureName(), getParents()[0], toMeaningfulDescription());
    }

}

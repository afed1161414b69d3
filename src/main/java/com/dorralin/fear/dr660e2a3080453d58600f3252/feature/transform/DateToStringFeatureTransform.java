package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * This extends DateToNumericFeatureTransform to add a numeric-to-string formatter.
 *
 */
class DateToStringFeatureTransform extends DateToNumericFeatureTransform {

    /**
     * Construct DateToStringFeatureTransform.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent the name of the input date feature
     * @param replacement the value to use when transforms fail.
     * @param date_type a character describing what part of the date to use as value.
     */
    DateToStringFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent, replacement, date_type);
    }

    /**
     * Transform the passed value.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
        // The replacement value flows through here, so a NaN replacement becomes the empty string.
        Feature feature = super.transform(features);

        double v = feature.getDoubleValue();
        String result;

        if (Double.isNaN(v)) {
            result = "";
        } else {
            // The cast truncates toward zero, so 3.9 becomes "3".
            result = Integer.toString((int) v);
            // pad week numbers below 10 with a leading zero
            if (date_type == 'U' && v < 10D && v >= 0D) {
                result = "0" + result;
            }
        }
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_STRING(%s, \"%s\")", getFeatureName(), getParents()[0],
                toMeaningfulDescription());
    }
}

/*
 * Computes the signed gap between two date features, first minus second, and emits it as a numeric
 * feature under this transform's name.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.DateFeature;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

class DateDurationFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    DateDurationFeatureTransform(String name, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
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
        // Both inputs must be DateFeature instances in parent order; any other type makes the cast
        // throw ClassCastException.
        final DateFeature first = (DateFeature) features.get(0);
        final DateFeature second = (DateFeature) features.get(1);
        // A missing value on either side yields NaN instead of a gap.
        if (first.isMissingValue() || second.isMissingValue()) {
            return new NumericFeature(getFeatureName(), Double.NaN);
        }
        long firstMillis = first.getMilliseconds();
        long secondMillis = second.getMilliseconds();
        long diff = firstMillis - secondMillis;
        double value;
        // The gap is in seconds, with fractions, only when both formats contain "m"; for example,
        // 1,500 ms gives 1.5. Otherwise the gap is in whole days.
        if (first.getFormat().contains("m") && second.getFormat().contains("m")) {
            value = diff / 1000.0;
        } else {
            // Floors rather than truncates, so 90,000,000 ms gives 1 while -3,600,000 ms gives -1.
            // The long cast drops the fraction before the value widens back to double.
            value = (long) Math.floor((double) diff / (24 * 60 * 60 * 1000));
        }
        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - DURATION(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }

}

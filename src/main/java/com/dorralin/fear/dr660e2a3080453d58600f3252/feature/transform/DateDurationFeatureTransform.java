package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

/**
 * Date Duration transform.
 * <p/>
 * This computes the time difference between two date features (date1, date2) as date1 - date2.
 * <p/>
 * Negative values indicate that date1 is before date2; positive values indicate the opposite.
 * Units are approximate(!) and are determined by the {@link DRTimeUnit}.
 *
 */
class DateDurationFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    /**
     * determines the output's units of measure
     */
    private final DRTimeUnit unit;

    /**
     * Constructor.
     *
     * @param name the name of the transform.
     * @param unit the time unit of the output
     * @param feature1 the name of the first date feature
     * @param feature2 the name of the second date feature
     */
    DateDurationFeatureTransform(String name, DRTimeUnit unit, String feature1, String feature2) {
        super(name, feature1, feature2);
        this.unit = unit;
    }

    /**
     * Gets the name of this transform.
     * @return the name of this transform
     */
    @Override
    public String getName() {
        return getFeatureName();
    }

    /**
     * Gets the names of the parents.
     * @return an array of parent names. Can be null.
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * This transform computes the difference in DRTimeUnits between the two date fields as date1 - date2.
     *
     * Features can not be missing.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
        // If either date is missing the result is NaN, and neither value is cast to DateFeature.
        if (features.get(0).isMissingValue() || features.get(1).isMissingValue()) {
            return new NumericFeature(getFeatureName(), Double.NaN);
        }

        // The casts assume non-missing parents are DateFeature; any other type throws
        // ClassCastException.
        final DateFeature date0 = (DateFeature) features.get(0);
        final DateFeature date1 = (DateFeature) features.get(1);
        final long firstMillis = date0.getMilliseconds();
        final long secondMillis = date1.getMilliseconds();

        // The difference is taken as first minus second, so a first date that is earlier gives a
        // negative value.
        long diff = firstMillis - secondMillis;

        // Converting by approx makes the result approximate for units of variable length.
        double value = ((double) diff) / unit.approx();
        // Floor rounds toward negative infinity, so -0.5 days becomes -1 and 1.5 days becomes 1.
        if (unit == DRTimeUnit.DAY) {
            // whole days: take the floor
            value = Math.floor(value);
        }

        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - DURATION(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}

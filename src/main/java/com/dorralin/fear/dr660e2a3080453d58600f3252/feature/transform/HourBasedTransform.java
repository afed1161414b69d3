package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.MissingFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Hour-based feature transform.
 */
public class HourBasedTransform extends BaseFeatureTransform implements FeatureTransform {

    private final String cycle;
    private final String parent;

    /**
     * Constructor.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param cycle the cycle being transformed. Only supported value is 'week'
     * @param parent name of date feature to be used as source of transform
     */
    public HourBasedTransform(String name, String cycle, String parent) {
        // The parent is kept in its own field instead of the base class array, so getParents
        // builds a new array on each call.
        super(name);
        this.cycle = cycle;
        this.parent = parent;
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
     * @return an array holding the parent name.
     */
    @Override
    public String[] getParents() {
        // Returns a new array on each call, so callers cannot change the stored parent.
        return new String[]{parent};
    }

    /**
     * Transform from date to encoded hour and optionally week value.
     * The hour of the week will be returned if the cycle is 'week', while
     * the hour in the day is returned otherwise.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
        // A missing date gives a MissingFeature instead of a string.
        if (features.get(0).isMissingValue()) {
            return new MissingFeature(getName());
        }
        DateFeature date = (DateFeature) features.get(0);
        int value = date.getHourOfDay();
        // Any cycle other than exactly "week", including null, gives the hour of the day alone.
        if ("week".equals(cycle)) {
            // For example, day of week 2 at hour 5 gives 24 * 2 + 5 = 53; the range depends on how
            // getDayOfWeek numbers the days.
            value += (24 * date.getDayOfWeek());
        }

        return new StringFeature(getName(), Integer.toString(value));
    }


    @Override
    public String toString() {
        return String.format("%s - HourBased(%s, %s)", getName(), parent, cycle);
    }

}

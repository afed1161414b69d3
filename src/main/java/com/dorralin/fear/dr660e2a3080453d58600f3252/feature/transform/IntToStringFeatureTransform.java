package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Transform from integer to string. This is a wrapper for Long.toString().
 *
 */
class IntToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Construct a IntToStringFeatureTransform object.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name to use for input feature
     */
    IntToStringFeatureTransform(String name, String parent) {
        super(name, parent);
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
     * Transform the passed numeric feature.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {

        Feature f = features.get(0);
        double d = f.getDoubleValue();
        String result;
        // NaN becomes the empty string instead of "0".
        if (Double.isNaN(d)) {
            result = "";
        } else {
            // The cast truncates toward zero, and values beyond the long range clamp to its
            // limits.
            result = Long.toString((long) d);
        }
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - INT_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

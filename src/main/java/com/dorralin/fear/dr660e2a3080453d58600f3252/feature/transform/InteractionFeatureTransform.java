package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Interaction feature transform.
 *
 */
class InteractionFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final String separator;

    /**
     * Constructor.
     *
     * @param name       Name of the transformed feature
     * @param separator  The separator to join values with
     * @param feature1   First feature being combined
     * @param feature2   Second feature being combined
     */
    InteractionFeatureTransform(String name, String separator, String feature1, String feature2) {
        super(name, feature1, feature2);
        this.separator = separator;
    }

    /**
     * Gets name of this transform.
     * @return name of this transform.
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
     * Transform the passed values. Note: this transform joins values without escaping the separator.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
         // Values are joined without escaping, so a separator inside a value makes the result
         // ambiguous, for example "a_b" + "_" + "c" and "a" + "_" + "b_c".
         String result = features.get(0).getStringValue() + separator + features.get(1).getStringValue();
         return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - INTERACTION(%s, %s, \"%s\")", getFeatureName(), getParents()[0], getParents()[1], separator);
    }
}

/*
 * Joins the string values of two inputs with a fixed separator into one string feature.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

class InteractionFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Inserted between the two values; an empty separator simply concatenates them.
     */
    private final String separator;

    InteractionFeatureTransform(String name, String separator, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
        this.separator = separator;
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
        // Parent order sets the order of the output: values "red" and "large" with separator "_"
        // give "red_large". A null value appears as the text "null".
        String result = features.get(0).getStringValue() + separator + features.get(1).getStringValue();
        return new StringFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - INTERACTION(%s, %s, \"%s\")", getFeatureName(), getParents()[0], getParents()[1], separator);
    }

}

/*
 * Wraps a caller-supplied function as a transform. getCustomTransform passes in the name, the
 * function and the parent names, and transform hands each FeatureSource to that function. The
 * function's result is returned as is, so its name and type are whatever the function builds, not
 * necessarily getName().
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;

import java.util.Arrays;
import java.util.function.Function;

class CustomFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final Function<FeatureSource, Feature> logic;

    CustomFeatureTransform(String name, Function<FeatureSource, Feature> logic, String... parents) {
        super(name, parents);
        this.logic = logic;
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
        return logic.apply(features);
    }

    @Override
    public String toString() {
        // Prints the parent list followed by this transform's name, because the function has no
        // text form of its own.
        return String.format("CUSTOM: %s -> %s", Arrays.toString(getParents()), getFeatureName());
    }
}

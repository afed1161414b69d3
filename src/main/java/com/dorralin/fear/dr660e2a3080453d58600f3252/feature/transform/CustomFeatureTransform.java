/*
 * Wraps a caller-supplied function as a named transform. The parent names are only stored and
 * reported; transform hands the whole FeatureSource to the function.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

import java.util.Arrays;
import java.util.function.Function;

class CustomFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final  Function<FeatureSource, Feature> logic;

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
        // The function's return value, including null, is passed back unchanged, with no
        // missing-value handling here.
        return logic.apply(features);
    }

    @Override
    public String toString() {
        // For example, parents "a" and "b" with name "sum" give "CUSTOM: [a, b] -> sum".
        return String.format("CUSTOM: %s -> %s", Arrays.toString(getParents()), getFeatureName());
    }
}

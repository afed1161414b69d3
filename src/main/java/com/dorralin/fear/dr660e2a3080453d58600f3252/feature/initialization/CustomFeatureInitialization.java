/*
 * Adapts a caller-supplied function into a FeatureInitialization, so any feature can be built from
 * a BaseDataStructure without a dedicated subclass.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

import java.util.function.Function;

class CustomFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * The type is reported as given and is never checked against the Feature that the function
     * actually returns.
     */
    private final Feature.Type type;
    private final Function<BaseDataStructure, Feature> initialization;

    CustomFeatureInitialization(String featureName, Feature.Type type, Function<BaseDataStructure, Feature> initialization) {
        super(featureName);
        this.initialization = initialization;
        this.type = type;
    }

    @Override
    public Feature.Type getType() {
        return this.type;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * Whatever the function returns, including null, or throws is passed straight to the caller.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return this.initialization.apply(bsd);
    }
}

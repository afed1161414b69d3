package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;

import java.util.function.Function;

/**
 * Custom feature initialization
 */
class CustomFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    private final Feature.Type type;
    /**
     * Stored as given and not checked for null. A null function fails only when initialize is
     * called.
     */
    private final Function<BaseDataStructure, Feature> initialization;

    /**
     * Construct new CustomFeatureInitialization
     *
     * @param name           The initialized feature name
     * @param type           One of {@link Feature.Type} value
     * @param initialization Function from {@link com.dorralin.common.BaseDataStructure} to {@link Feature}
     */
    CustomFeatureInitialization(String name, Feature.Type type, Function<BaseDataStructure, Feature> initialization) {
        super(name);
        this.initialization = initialization;
        // The declared type is not checked against the Feature the function returns, so getType()
        // can disagree with the built feature.
        this.type = type;
    }

    @Override
    public Feature.Type getType() {
        return this.type;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // All extraction logic belongs to the caller's function. Whatever it returns or throws
        // passes through unchanged.
        return initialization.apply(bsd);
    }
}

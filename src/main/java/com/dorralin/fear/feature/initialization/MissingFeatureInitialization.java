/*
 * Gives a feature initialization that ignores the dataset record and returns a MissingFeature
 * carrying only the configured name, with type MISSING. getName and the returned feature both read
 * the name kept by the shared base class.
 */
package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.MissingFeature;

/**
 * Feature initialization that always return {@link MissingFeature}.
 */
class MissingFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Construct new MissingFeatureInitialization
     *
     * @param name The initialized feature name
     */
    MissingFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.MISSING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // The bsd argument is never read, so any record, even null, yields a MissingFeature with
        // the same name.
        return new MissingFeature(getFeatureName());
    }

    @Override
    public String toString() {
        return String.format("%s: MISSING", getFeatureName());
    }
}

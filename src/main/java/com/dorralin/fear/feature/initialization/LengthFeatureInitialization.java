package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.LengthFeature;

/**
 * Initialization for length features
 */
class LengthFeatureInitialization extends BaseArrayFeatureInitialization {

    /**
     * Construct new LengthFeatureInitialization
     *
     * @param name  The initialized feature name
     * @param index The index inside BSD array that will be used for initialization
     */
    LengthFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Reads the string array s. What counts as length is decided in LengthFeature.
        return new LengthFeature(getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.LENGTH;
    }

    @Override
    public String toString() {
        // Unlike the date and currency output, this has no format part.
        return String.format("%s - LENGTH(bsd.s[%s])", getFeatureName(), index);
    }
}

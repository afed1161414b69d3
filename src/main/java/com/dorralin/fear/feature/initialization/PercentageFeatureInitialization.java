package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.PercentageFeature;

/**
 * Initialization for percentage features
 */
class PercentageFeatureInitialization extends BaseArrayFeatureInitialization {

    /**
     * Construct new PercentageFeatureInitialization
     *
     * @param name  The initialized feature name
     * @param index The index inside BSD array that will be used for initialization
     */
    PercentageFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Reads the raw string from s. Turning it into a number is left to PercentageFeature.
        return new PercentageFeature(getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.PERCENTAGE;
    }

    @Override
    public String toString() {
        // Same layout as the other string-indexed initializations.
        return String.format("%s - PERCENTAGE(bsd.s[%s])", getFeatureName(), index);
    }
}

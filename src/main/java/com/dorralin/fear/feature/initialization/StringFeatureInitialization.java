package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.StringFeature;

/**
 * Initialization for string features
 */
class StringFeatureInitialization extends BaseArrayFeatureInitialization {

    /**
     * Construct new StringFeatureInitialization
     *
     * @param name  The initialized feature name
     * @param index The index inside BSD array that will be used for initialization
     */
    StringFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Passes the raw cell from s unchanged.
        return new StringFeature(getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    @Override
    public String toString() {
        // The output shows the array slot, for example "city - STRING(bsd.s[2])".
        return String.format("%s - STRING(bsd.s[%s])", getFeatureName(), index);
    }
}

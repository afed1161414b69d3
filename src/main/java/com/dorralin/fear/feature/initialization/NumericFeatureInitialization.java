package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.NumericFeature;

/**
 * Initialization for numeric features
 */
class NumericFeatureInitialization extends BaseArrayFeatureInitialization {

    /**
     * Construct new NumericFeatureInitialization
     *
     * @param name  The initialized feature name
     * @param index The index inside BSD array that will be used for initialization
     */
    NumericFeatureInitialization(String name, int index) {
        super(name, index);
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // This is the only array-based kind that reads d, through get(), instead of the string
        // array s.
        return new NumericFeature(getFeatureName(), bsd.d.get(index));
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    @Override
    public String toString() {
        // The output writes d with brackets even though the code calls get() on it.
        return String.format("%s - NUMERIC(bsd.d[%s])", getFeatureName(), index);
    }
}

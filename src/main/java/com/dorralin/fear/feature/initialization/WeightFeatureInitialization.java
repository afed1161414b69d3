/*
 * Builds a numeric feature from the record's weight field, with type NUMERIC and the base class's
 * name. toString reuses getType, so its label stays in step with the reported type.
 */
package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.NumericFeature;

/**
 * Weight {@link NumericFeature} initialization
 */
class WeightFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Construct new WeightFeatureInitialization
     *
     * @param name The initialized feature name
     */
    WeightFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // bsd.weight is passed directly instead of being read from an indexed array, so no index
        // is kept.
        return new NumericFeature(getFeatureName(), bsd.weight);
    }

    @Override
    public String toString() {
        return String.format("%s - %s(bsd.weight)", getFeatureName(), getType());
    }
}

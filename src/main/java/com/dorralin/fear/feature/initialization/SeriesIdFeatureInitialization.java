/*
 * Builds a string feature from the record's series identifier rather than from an indexed column.
 * It reports type STRING and the name held by the base class.
 */
package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.StringFeature;

/**
 * Time series {@link StringFeature} initialization
 */
class SeriesIdFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Construct new SeriesIdFeatureInitialization
     *
     * @param name The initialized feature name
     */
    SeriesIdFeatureInitialization(String name) {
        super(name);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // Reads bsd.seriesId directly, so no index is stored. A null bsd fails here with a
        // NullPointerException.
        return new StringFeature(getFeatureName(), bsd.seriesId);
    }

    @Override
    public String toString() {
        return String.format("%s - STRING(bsd.seriesId)", getFeatureName());
    }
}

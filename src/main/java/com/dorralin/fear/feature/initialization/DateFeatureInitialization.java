package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.DateFeature;
import com.dorralin.fear.feature.Feature;

/**
 * Initialization for date features
 */
class DateFeatureInitialization extends BaseArrayFeatureInitialization {

    private final String format;

    /**
     * Construct new DateFeatureInitialization
     *
     * @param name   The initialized feature name
     * @param index  The index inside BSD array that will be used for initialization
     * @param format String format of date feature dataset column
     */
    DateFeatureInitialization(String name, int index, String format) {
        super(name, index);
        this.format = format;
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Reads the string array s. The format string goes with the raw value to DateFeature,
        // which does the parsing.
        return new DateFeature(getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.DATE;
    }

    @Override
    public String toString() {
        // Like the other array-based initializations, this shows the source slot, for example
        // "date - DATE(bsd.s[0], ...)".
        return String.format("%s - DATE(bsd.s[%s], %s)", getFeatureName(), index, format);
    }
}

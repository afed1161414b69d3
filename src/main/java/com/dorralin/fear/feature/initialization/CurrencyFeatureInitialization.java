package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.CurrencyFeature;
import com.dorralin.fear.feature.Feature;

/**
 * Initialization for currency features
 */
class CurrencyFeatureInitialization extends BaseArrayFeatureInitialization {

    private final String format;

    /**
     * Construct new CurrencyFeatureInitialization
     *
     * @param name   The initialized feature name
     * @param index  The index inside BSD array that will be used for initialization
     * @param format String format of currency feature dataset column
     */
    CurrencyFeatureInitialization(String name, int index, String format) {
        super(name, index);
        this.format = format;
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Reads the string array s, not d. The raw text and the format both go to CurrencyFeature,
        // so parsing happens there.
        return new CurrencyFeature(getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.CURRENCY;
    }

    @Override
    public String toString() {
        // The output shows which array and index are read, for example "price - CURRENCY(bsd.s[3],
        // ...)".
        return String.format("%s - CURRENCY(bsd.s[%s], %s)", getFeatureName(), index, format);
    }
}

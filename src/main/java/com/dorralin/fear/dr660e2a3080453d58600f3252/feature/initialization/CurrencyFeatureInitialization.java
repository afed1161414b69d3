/*
 * Builds a CurrencyFeature from one text column of a BaseDataStructure, passing along the format
 * string supplied at construction.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.CurrencyFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

class CurrencyFeatureInitialization extends BaseArrayFeatureInitialization {

    private final String format;

    CurrencyFeatureInitialization(String featureName, int index, String format) {
        super(featureName, index);
        this.format = format;
    }

    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        // Reads the text cell at the given index of bsd.s, so an index past the array's end throws
        // ArrayIndexOutOfBoundsException.
        return new CurrencyFeature(this.getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.CURRENCY;
    }

    /**
     * For example, name "price", index 2 and format F give "price - CURRENCY(bsd.s[2], F)".
     */
    @Override
    public String toString() {
        return String.format("%s - CURRENCY(bsd.s[%s], %s)", this.getFeatureName(), this.index, this.format);
    }
}

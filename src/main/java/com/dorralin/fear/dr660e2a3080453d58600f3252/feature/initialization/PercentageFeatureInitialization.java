/*
 * Builds a PercentageFeature from one text column of a BaseDataStructure, leaving the conversion
 * to PercentageFeature.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.PercentageFeature;

class PercentageFeatureInitialization extends BaseArrayFeatureInitialization {

    PercentageFeatureInitialization(String featureName, int index) {
        super(featureName, index);
    }

    /**
     * Reads bsd.s at the given index, so an index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new PercentageFeature(this.getFeatureName(), bsd.s[index]);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.PERCENTAGE;
    }

    /**
     * For example, "rate" at index 4 gives "rate - PERCENTAGE(bsd.s[4])".
     */
    @Override
    public String toString() {
        return String.format("%s - PERCENTAGE(bsd.s[%s])", this.getFeatureName(), this.index);
    }
}

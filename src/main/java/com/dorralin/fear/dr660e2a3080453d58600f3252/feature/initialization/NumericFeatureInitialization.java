/*
 * Builds a NumericFeature from one numeric column of a BaseDataStructure, which is read from bsd.d
 * rather than from the text array.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

class NumericFeatureInitialization extends BaseArrayFeatureInitialization {

    NumericFeatureInitialization(String featureName, int index) {
        super(featureName, index);
    }

    /**
     * The value from bsd.d.get is handed to a double parameter, so an absent entry can only arrive
     * as NaN if bsd.d itself holds NaN.
     */
    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new NumericFeature(this.getFeatureName(), bsd.d.get(index));
    }

    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    /**
     * For example, "temp" at index 1 gives "temp - NUMERIC(bsd.d[1])".
     */
    @Override
    public String toString() {
        return String.format("%s - NUMERIC(bsd.d[%s])", this.getFeatureName(), this.index);
    }
}

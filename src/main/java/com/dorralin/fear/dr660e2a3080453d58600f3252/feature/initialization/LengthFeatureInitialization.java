/*
 * Builds a LengthFeature from one text column of a BaseDataStructure, leaving the conversion to
 * LengthFeature.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.LengthFeature;

class LengthFeatureInitialization extends BaseArrayFeatureInitialization {

    LengthFeatureInitialization(String featureName, int index) {
        super(featureName, index);
    }

    /**
     * Reads bsd.s at the given index. An index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new LengthFeature(this.getFeatureName(), bsd.s[index]);
    }

    public Feature.Type getType() {
        return Feature.Type.LENGTH;
    }

    /**
     * For example, "height" at index 3 gives "height - LENGTH(bsd.s[3])".
     */
    @Override
    public String toString() {
        return String.format("%s - LENGTH(bsd.s[%s])", this.getFeatureName(), this.index);
    }
}

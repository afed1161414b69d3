/*
 * Builds a StringFeature from one text column of a BaseDataStructure without any conversion.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

class StringFeatureInitialization extends BaseArrayFeatureInitialization {

    StringFeatureInitialization(String featureName, int index) {
        super(featureName, index);
    }

    /**
     * The cell is stored as is. A null or empty cell yields a feature that reports itself as
     * missing.
     */
    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new StringFeature(this.getFeatureName(), bsd.s[index]);
    }

    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    /**
     * For example, "city" at index 5 gives "city - STRING(bsd.s[5])".
     */
    @Override
    public String toString() {
        return String.format("%s - STRING(bsd.s[%s])", this.getFeatureName(), this.index);
    }
}

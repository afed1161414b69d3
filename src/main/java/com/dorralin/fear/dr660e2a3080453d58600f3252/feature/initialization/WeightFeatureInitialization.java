/*
 * Exposes a record's weight field as a named NUMERIC feature.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

class WeightFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    WeightFeatureInitialization(String featureName) {
        super(featureName);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.NUMERIC;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * The weight is taken as it stands, and it counts as missing only if it is NaN.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new NumericFeature(this.getFeatureName(), bsd.weight);
    }

    /**
     * For example, "w" gives "w - NUMERIC(bsd.weight)".
     */
    @Override
    public String toString() {
        return String.format("%s - %s(bsd.weight)", this.getFeatureName(), this.getType());
    }
}

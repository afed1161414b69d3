/*
 * Produces a MissingFeature for a name whatever the record holds, so a feature can be declared
 * absent while keeping its slot.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.MissingFeature;

class MissingFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    MissingFeatureInitialization(String featureName) {
        super(featureName);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.MISSING;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * The structure is never read, so this works even when the record is null.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new MissingFeature(this.getFeatureName());
    }

    /**
     * Uses a colon and no source, unlike the other initializations' "name - SOURCE" form: "age"
     * gives "age: MISSING".
     */
    @Override
    public String toString() {
        return String.format("%s: MISSING", this.getFeatureName());
    }
}

/*
 * Exposes a record's seriesId field as a named STRING feature, so the series key can travel with
 * the other features.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

class SeriesIdFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    SeriesIdFeatureInitialization(String featureName) {
        super(featureName);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.STRING;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * A null or empty seriesId produces a StringFeature that reports itself as missing, not an
     * error.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return new StringFeature(this.getFeatureName(), bsd.seriesId);
    }

    /**
     * For example, "id" gives "id - STRING(bsd.seriesId)".
     */
    @Override
    public String toString() {
        return String.format("%s - STRING(bsd.seriesId)", this.getFeatureName());
    }
}

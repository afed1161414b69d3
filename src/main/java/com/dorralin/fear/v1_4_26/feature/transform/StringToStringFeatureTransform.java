/*
 * Copies the single parent's string value unchanged into a new string feature that carries this
 * transform's name. getName, getParents and toString report the name and parent passed to the
 * constructor.
 */
package com.dorralin.fear.v1_4_26.feature.transform;

import com.dorralin.fear.v1_4_26.feature.Feature;
import com.dorralin.fear.v1_4_26.feature.FeatureSource;
import com.dorralin.fear.v1_4_26.feature.StringFeature;

/**
 * Transform to return string value of an string parent.
 * It is just an identity transformation.
 *
 */
class StringToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {
    StringToStringFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Only the first input is read, so the feature source must hold the parent at index 0.
        Feature f = features.get(0);
        return new StringFeature(getFeatureName(), f.getStringValue());
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

/*
 * Copies the first input feature's string value unchanged into a new string feature that carries
 * this transform's name. The result is an identity conversion between text features, and toString
 * labels it STRING_TO_STRING.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

class StringToStringFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    StringToStringFeatureTransform(String name, String parent) {
        super(name, parent);
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        Feature f = features.get(0);
        // Only the name changes. The string value is passed through as read.
        return new StringFeature(getFeatureName(), f.getStringValue());
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }

}

/*
 * Copies a single string input under a new feature name.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.StringFeature;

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
        Feature f = features.get(0);
        // The value is passed on exactly as getStringValue returns it, without any check, so only
        // the name changes.
        return new StringFeature(getFeatureName(), f.getStringValue());
    }

    @Override
    public String toString() {
        return String.format("%s - STRING_TO_STRING(%s)", getFeatureName(), getParents()[0]);
    }
}

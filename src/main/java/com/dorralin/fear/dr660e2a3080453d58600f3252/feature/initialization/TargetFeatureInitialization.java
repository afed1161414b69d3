/*
 * Exposes a record's target field as a named feature, either numeric or text depending on a flag
 * fixed at construction.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

class TargetFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Decides both the reported type and how bsd.target is cast in initialize, so the two always
     * agree.
     */
    private final boolean isNumeric;

    TargetFeatureInitialization(String featureName, boolean isNumeric) {
        super(featureName);
        this.isNumeric = isNumeric;
    }

    @Override
    public Feature.Type getType() {
        if (isNumeric) {
            return Feature.Type.NUMERIC;
        } else {
            return Feature.Type.STRING;
        }
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * In the numeric branch, a target that is not a Double throws ClassCastException. A null
     * target throws NullPointerException when unboxed into NumericFeature's double parameter. In
     * the text branch, a null target yields a missing StringFeature.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        if (isNumeric) {
            return new NumericFeature(this.getFeatureName(), (Double) bsd.target);
        } else {
            return new StringFeature(this.getFeatureName(), (String) bsd.target);
        }
    }

    /**
     * The type name comes from getType, so "y" with the numeric flag prints "y -
     * NUMERIC(bsd.target)".
     */
    @Override
    public String toString() {
        return String.format("%s - %s(bsd.target)", this.getFeatureName(), this.getType());
    }
}

/*
 * Builds the target feature from the record's target field, choosing a numeric or a string feature
 * by a flag fixed at construction. getType, initialize and toString all follow that flag.
 * FeatureInitializationFactory passes true.
 */
package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.NumericFeature;
import com.dorralin.fear.feature.StringFeature;

/**
 * Initialization for target features
 */
class TargetFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    private final boolean isNumeric;

    /**
     * Construct new TargetFeatureInitialization
     *
     * @param name      The initialized feature name
     * @param isNumeric Flag which is showing whether target feature is numeric
     */
    TargetFeatureInitialization(String name, boolean isNumeric) {
        super(name);
        this.isNumeric = isNumeric;
    }

    @Override
    public Feature.Type getType() {
        return this.isNumeric ? Feature.Type.NUMERIC : Feature.Type.STRING;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // bsd.target is cast to the class matching the flag, so a target of another class, such as
        // a String while numeric, throws ClassCastException. A null target passes either cast.
        if (this.isNumeric) {
            return new NumericFeature(getFeatureName(), (Double) bsd.target);
        }
        else {
            return new StringFeature(getFeatureName(), (String) bsd.target);
        }
    }

    @Override
    public String toString() {
        return String.format("%s - %s(bsd.target)", getFeatureName(), getType());
    }
}

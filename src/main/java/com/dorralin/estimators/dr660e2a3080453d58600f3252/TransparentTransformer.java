/*
 * Contract for a model feature. transform returns the feature's additive contribution to the
 * linear predictor. getTransform(1) and getTransform(2) give the transform names used to match CSV
 * rows. finalize receives the model's settings map after all rows are loaded.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;

import java.io.Serializable;
import java.util.Map;

abstract class TransparentTransformer implements Serializable{

    final static short DOUBLE = 1;
    final static short STRING = 2;

    public abstract double transform(BaseDataStructure in) throws Exception;
    public abstract String getFeatureName();
    public abstract String getTransform(int order);
    public abstract boolean isTextResiduals();
    public abstract void finalize(Map<String, String> parameters) throws Exception;
}

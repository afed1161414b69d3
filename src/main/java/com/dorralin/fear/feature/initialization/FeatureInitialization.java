package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;

/**
 * Interface that should be implemented by all feature initialization methods
 */
public interface FeatureInitialization {

    /**
     * Callers can branch on this value without building a feature first.
     */
    Feature.Type getType();

    String getName();

    /**
     * Initialize a feature. Returns initialized feature that could be passed to FeatureProcess
     * to run a computation
     *
     * @param bsd {@link BaseDataStructure} containing dataset payload
     * @return {@link Feature} representing input data point
     */
    Feature initialize(BaseDataStructure bsd);
}

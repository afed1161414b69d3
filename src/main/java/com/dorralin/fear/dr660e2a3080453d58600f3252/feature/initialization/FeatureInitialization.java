/*
 * Contract for turning a BaseDataStructure into one named Feature of a declared type.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

public interface FeatureInitialization {
    public Feature.Type getType();

    String getName();

    Feature initialize(BaseDataStructure bsd);
}

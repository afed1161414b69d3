/*
 * Base for initializations that read one column of a BaseDataStructure at a fixed index. The
 * public initialize passes the stored index to the subclass hook, so each subclass decides only
 * which array to read and which Feature to build.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

abstract class BaseArrayFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Position within the column array that the subclass reads. It is fixed at construction, and a
     * value outside the array's range fails only when initialize runs.
     */
    protected final int index;

    BaseArrayFeatureInitialization(String featureName, int index) {
        super(featureName);
        this.index = index;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        return this.initialize(bsd, index);
    }

    protected abstract Feature initialize(BaseDataStructure bsd, int index);
}

/*
 * Placeholder rolling feature for a named transform that cannot be computed: it keeps the parent
 * names and the transform name so it can be copied like any other rolling feature, but every
 * execute call fails with a RuntimeException naming the transform.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;

import java.util.Set;

public class Unsupported extends RollingFeature {
    private final String transformName;

    public Unsupported(String transformName, String[] parents) {
        this.setAggregates(parents);
        this.transformName = transformName;
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        // Failure is raised at execution time, not at construction, so the feature can still be
        // built and copied.
        throw new RuntimeException("Transform [" + transformName + "] is not supported");
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy keeps the same transform name and parent names.
        return new Unsupported(transformName, this.getAggregates());
    }
}

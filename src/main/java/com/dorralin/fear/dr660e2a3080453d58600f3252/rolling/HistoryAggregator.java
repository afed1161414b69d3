package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

import java.util.Set;

/**
 * Used to store history data and calculate statistics.
 */
public interface HistoryAggregator {

    String[] getAggregates();

    String[] getExecutionFeatures();

    /**
     * Adds value to the internal history which used for statistics calculation.
     * Calling this method might lead to internal history size increasing depending on implementation
     *
     * @param source source of the value. see {@link FeatureSource#getDouble}
     */
    void push(final FeatureSource source);

    /**
     * Calculates requested statistics
     *
     * @param executionParams parameters of execution
     * @param winSource       window data source which might differ from the one used in push method
     * @param indices         row indices that history should be based on. (must be supported by window source, otherwise default value)
     * @return calculated statistics value or default value
     * @throws UnsupportedOperationException if execution is not supported by the history
     */
    Feature execute(final ExecutionParams executionParams,
            final FeatureSource winSource,
            final Set<Long> indices);
}

package com.dorralin.mlops.common.metrics;

/**
 * Locally aggregated statistics. This library collects none, so an instance is always empty and
 * Model refuses to report it.
 */
public class AggregatedStats {
    public boolean isEmpty() {
        // True whatever was reported; the class keeps no state.
        return true;
    }
}

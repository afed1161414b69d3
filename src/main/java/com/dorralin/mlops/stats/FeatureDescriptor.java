package com.dorralin.mlops.stats;

/**
 * Describes a feature (categorical, numeric, ...) for aggregated reports. Aggregated reports are
 * not offered by this library, so no descriptor carries data.
 */
public class FeatureDescriptor {
}

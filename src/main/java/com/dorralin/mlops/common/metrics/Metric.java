package com.dorralin.mlops.common.metrics;

/**
 * Base of the reportable metrics that are serialized as a whole into a record payload.
 */
public abstract class Metric {
}

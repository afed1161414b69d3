package com.dorralin.estimators.v1_4_26;

/**
 * Names are read as strings with valueOf, so renaming a constant breaks loading of stored models.
 */
public enum ModelCollectionType {
    PER_SERIES,
    PER_FORECAST_DISTANCE,
    PER_SERIES_CLUSTER
}

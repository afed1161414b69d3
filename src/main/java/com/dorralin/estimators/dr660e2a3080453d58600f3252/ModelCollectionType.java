/*
 * Splitting modes, read by exact name through valueOf in ModelCollectionModeler.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

public enum ModelCollectionType {
    PER_SERIES,
    PER_FORECAST_DISTANCE,
    PER_SERIES_CLUSTER
}

package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Collects prediction statistics for Model.reportPredictionsStats. This library gathers none;
 * see PredictionStatsValidator.
 */
public class PredictionStatsBuilder {
}

package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Checks prediction statistics before they are reported. This library gathers no prediction
 * statistics, so nothing passes.
 */
public class PredictionStatsValidator {
    private final PredictionStatsBuilder predictionStatsBuilder;

    public PredictionStatsValidator(PredictionStatsBuilder predictionStatsBuilder) {
        this.predictionStatsBuilder = predictionStatsBuilder;
    }

    public boolean isValid() {
        return false;
    }

    public String getValidationError() {
        return predictionStatsBuilder == null ? "no prediction stats given"
                                              : "prediction stats are not supported by this library";
    }
}

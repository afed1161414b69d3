package com.dorralin.mlops.common.metrics.predictionStats;

/**
 * Checks prediction statistics before they are reported. This library gathers no prediction
 * statistics, so nothing passes.
 */
public class PredictionStatsValidator {
    public PredictionStatsValidator(PredictionStatsBuilder predictionStatsBuilder) {
    }

    public boolean isValid() {
        // Always false, so all prediction stats are rejected with the text of getValidationError.
        return false;
    }

    public String getValidationError() {
        return "prediction stats are not supported by this library";
    }
}

package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

/**
 * Event data for one regression scoring: input features, the output value and the duration.
 */
public interface RegressionScoreEventInfo extends EventInfo<IPredictorInfo> {
    /**
     * The wildcard value type lets one map carry inputs of any value type.
     */
    Map<String, ?> getInput();

    Double getOutput();

    Duration getDuration();
}

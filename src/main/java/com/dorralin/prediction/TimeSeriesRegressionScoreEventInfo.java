package com.dorralin.prediction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Event data for one time series scoring: the batch of input rows, its forecasts, the options used
 * and the duration.
 */
public interface TimeSeriesRegressionScoreEventInfo extends EventInfo<IPredictorInfo> {
    /**
     * Each map is one input row of the scored batch.
     */
    ArrayList<Map<String, ?>> getInput();

    List<TimeSeriesScore<Double>> getOutput();

    /**
     * These are the options the batch was scored with. Intervals appear in the output only when
     * they were enabled.
     */
    TimeSeriesOptions getInferenceOptions();

    Duration getDuration();
}

/*
 * Event data for a classification scoring call: the input features, the per-class output map and
 * how long scoring took.
 */
package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

public interface ClassificationScoreEventInfo extends EventInfo<IPredictorInfo> {
    Map<String, ?> getInput();

    Map<String, Double> getOutput();

    Duration getDuration();
}

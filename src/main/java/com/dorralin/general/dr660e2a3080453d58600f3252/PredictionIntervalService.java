package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.util.Map;

/** A common interface for PI services. */
public interface PredictionIntervalService {

  /**
   * Use a predicted value to compute a start and end of the prediction interval.
   *
   * <p>Prediction intervals are computed from pre-computed residuals intervals. If this
   * information is not available, no interval is returned.
   *
   * @param prediction a predicted value
   * @param seriesId a series name to separate groups
   * @param forecastDistance a forecast distance
   * @param intervalLength an interval length, starting at 1
   * @return a prediction interval start and end, or null if no intervals are available
   */
  Map.Entry<Double, Double> compute(
      double prediction, String seriesId, int forecastDistance, int intervalLength);
}

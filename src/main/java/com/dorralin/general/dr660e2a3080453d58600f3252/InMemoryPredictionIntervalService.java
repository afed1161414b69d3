package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;

/** A service for computing prediction intervals using the residual intervals. */
public class InMemoryPredictionIntervalService implements PredictionIntervalService, Serializable {

  /**
   * Interval sets keyed by "seriesId_forecastDistance", or by "forecastDistance" alone when they
   * apply to all series. Each set is indexed by interval length minus one and holds the lower and
   * upper residual bounds.
   */
  private final Map<String, double[][]> residualsIntervals;

  private final boolean exponentialTrend;

  /**
   * An interval service for providing intervals.
   *
   * @param residualsIntervals interval sets keyed by series id and forecast distance
   * @param exponentialTrend whether the bounds are applied multiplicatively (exponential trend)
   */
  InMemoryPredictionIntervalService(
      Map<String, double[][]> residualsIntervals, boolean exponentialTrend) {
    this.residualsIntervals = residualsIntervals;
    this.exponentialTrend = exponentialTrend;
  }

  @Override
  public Map.Entry<Double, Double> compute(
      double prediction, String seriesId, int forecastDistance, int intervalLength) {
    // Series-specific intervals win over the shared ones: "seriesId_forecastDistance" is tried
    // first, then the bare distance key. A null seriesId goes straight to the shared key.
    String fdKey = Integer.toString(forecastDistance);
    double[][] intervals = null;

    if (seriesId != null) {
      intervals = residualsIntervals.get(seriesId + "_" + fdKey);
    }

    if (intervals == null) {
      intervals = residualsIntervals.get(fdKey);
    }

    if (intervals == null) {
      return null;
    }

    // intervalLength starts at 1, so length 1 reads row 0. A length of 0 or one above the number
    // of rows throws ArrayIndexOutOfBoundsException rather than returning null.
    int intervalIndex = intervalLength - 1;
    double[] interval = intervals[intervalIndex];
    double lower = 0;
    double upper = 0;

    // With an exponential trend the bounds are log-ratios. For example, prediction 100 with
    // interval [-0.1, 0.2] gives about [90.5, 122.1]. Otherwise they are offsets, so the same
    // interval gives [99.9, 100.2].
    if (exponentialTrend) {
      lower = prediction * Math.exp(interval[0]);
      upper = prediction * Math.exp(interval[1]);
    } else {
      lower = prediction + interval[0];
      upper = prediction + interval[1];
    }

    return new AbstractMap.SimpleEntry<>(lower, upper);
  }
}

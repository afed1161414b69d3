package com.dorralin.prediction;

import java.util.Map;

/**
 * One forecast row. Timestamps are text in the model's date format; the interval is the
 * (low, high) pair, null unless intervals were requested.
 */
public interface TimeSeriesScore<T> extends Score<T> {
    String getSeriesId();

    String getForecastTimestamp();

    String getForecastPoint();

    int getForecastDistance();

    /**
     * A plain Map.Entry serves as the pair: getKey gives the low bound, getValue the high bound.
     */
    Map.Entry<Double, Double> getInterval();
}

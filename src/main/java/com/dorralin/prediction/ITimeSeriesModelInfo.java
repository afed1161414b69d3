/*
 * Adds time series settings to model info: the series id and date columns, the date format, and
 * the time step and window bounds, each returned as a pair.
 */
package com.dorralin.prediction;

import java.util.Map;

public interface ITimeSeriesModelInfo extends IPredictorInfo {
    String getSeriesIdColumnName();
    String getDateColumnName();
    Map.Entry<Integer, String> getTimeStep();
    Map.Entry<Integer, Integer> getFeatureDerivationWindow();
    Map.Entry<Integer, Integer> getForecastWindow();
    String getDateFormat();
}

package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scores a batch of rows into a list of time series scores. The overloads add a forecast point, a
 * prediction date range (start and end dates) or an options object.
 */
public interface ITimeSeriesRegressionPredictor extends ITimeSeriesModelInfo, IEventProvider<TimeSeriesRegressionScoreEventInfo> {
    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows);
    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint);
    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate);
    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions options);
}

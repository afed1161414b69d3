package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.List;

/**
 * Time series model: scores a whole batch of rows with the given options.
 */
public interface TimeSeriesPredictor extends Predictor {
    /**
     * Takes ArrayList rather than List, so callers must pass that concrete type.
     */
    List<TimeSeriesScore<Double>> score(ArrayList<Row> rows, TimeSeriesOptions options);
}

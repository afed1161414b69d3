/*
 * Adapts a blueprint facade that scores whole lists of rows to TimeSeriesPredictor. Only batch
 * scoring works: the single-row score always throws UnsupportedOperationException, and the options
 * for a batch are handed to the facade through setTsOptions before it scores the rows, since its
 * score call takes only the rows.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeSeriesBlueprintFacade implements TimeSeriesPredictor {


    private BluePrintFacade<List<Row>, List<TimeSeriesScore<Double>>> facade;

    TimeSeriesBlueprintFacade(BluePrintFacade<List<Row>, List<TimeSeriesScore<Double>>> facade) {
        this.facade = facade;
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> rows, TimeSeriesOptions parameters) {
        facade.setTsOptions(parameters);
        return facade.score(rows);
    }

    /**
     * Found by reflection in PredictorBase rather than through the interface, and the source of
     * the time-series keys that TimeSeriesBase reads.
     */
    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}

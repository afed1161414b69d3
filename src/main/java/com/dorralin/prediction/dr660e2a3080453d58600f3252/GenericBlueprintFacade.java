/*
 * Wraps an untyped BluePrintFacade for generic models, whose output is a list of name-to-value
 * maps rather than a single number. scoreToMap first sets a forecast date-range time-series option
 * on the facade. It then either hands the whole row list to the facade in one call (multi-row
 * mode, which BlueprintFacadeModel enables for time-series configs) or scores the rows one at a
 * time. The unchecked casts assume the facade's type parameters match the chosen mode.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class GenericBlueprintFacade implements Predictor {

    private BluePrintFacade<?, ?> facade;

    private final String[] classLabels;
    private final boolean isMultiRow;

    public GenericBlueprintFacade(BluePrintFacade<?, ?> facade, boolean isMultiRow)
    {
        this.facade = facade;
        this.classLabels = facade.getConfigReader().getConfigModel().classLabels.toArray(new String[0]);
        this.isMultiRow = isMultiRow;
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        // Single-number scoring is not supported for generic models, and this method always
        // throws.
        throw new NotImplementedException();
    }

    public List<LinkedHashMap<String, ?>> scoreToMap(List<Row> rows) {
        // Set on every call before scoring, and it changes the state of the shared facade object.
        facade.setTsOptions(TimeSeriesOptions.newBuilder().buildForecastDateRangeRequest());
        if(isMultiRow){
            return scoreMultiRow(rows);
        }
        else {
            return scoreSingleRow(rows);
        }
    }
    private List<LinkedHashMap<String, ?>> scoreMultiRow(List<Row> rows){
        BluePrintFacade<List<Row>, List<LinkedHashMap<String, ?>>> multiRowFacade =
                (BluePrintFacade<List<Row>, List<LinkedHashMap<String, ?>>>)facade;
        return multiRowFacade.score(rows);
    }
    private List<LinkedHashMap<String, ?>> scoreSingleRow(List<Row> rows){
        BluePrintFacade<Row, LinkedHashMap<String, ?>> singleRowFacade =
                (BluePrintFacade<Row, LinkedHashMap<String, ?>>)facade;
        // Makes one facade call per row and keeps the outputs in input order.
        return rows.stream().map(r -> singleRowFacade.score(r))
                .collect(Collectors.toList());
    }

    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
    public String[] getClassLabels() {return classLabels;}

}

/*
 * Adapts a blueprint facade over single rows with double results to the Predictor interface,
 * forwarding scoring and predictor-name lookups to it.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;

import java.util.Map;

public class RegressionBlueprintFacade implements Predictor {

    private BluePrintFacade<Row, Double> facade;

    public RegressionBlueprintFacade(BluePrintFacade<Row, Double> facade) {
        this.facade = facade;
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        return facade.score(rowToScore);
    }

    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    /**
     * Not part of Predictor; PredictorBase finds this method by reflection under the name
     * getModelInfo, and its map supplies the Model-ID and Target-Name entries.
     */
    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}

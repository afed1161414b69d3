/*
 * Adapts a BluePrintFacade that maps a Row to per-class scores so it fits the MulticlassPredictor
 * interface. Scoring and the predictor name lists are delegated to the facade, and the class
 * labels are copied from the config model once, at construction.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;

import java.util.Map;

class ClassificationBlueprintFacade implements MulticlassPredictor {

    private BluePrintFacade<Row, Map<String, Double>> facade;

    public String[] classLabels;

    public ClassificationBlueprintFacade(BluePrintFacade<Row, Map<String, Double>> facade) {
        this.facade = facade;
        // The public field name matters, because ClassificationPredictorImpl.retrieveClassLabels
        // reads a field called classLabels from its predictor by reflection.
        classLabels = facade.getConfigReader().getConfigModel().classLabels.toArray(new String[0]);
    }

    @Override
    public Map<String, Double> classificationScore(Row rowToScore)
            throws Exception {
        return facade.score(rowToScore);
    }

    @Override
    public double score(
            Row rowToScore) throws Exception {
        // Returns the value of whichever entry the map's iterator yields first, so which class's
        // score this is depends on the map's iteration order.
        return facade.score(rowToScore).entrySet().iterator().next().getValue();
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
}

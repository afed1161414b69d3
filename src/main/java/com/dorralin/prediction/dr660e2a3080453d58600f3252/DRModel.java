/*
 * Scores with a blueprint bundled at the fixed resource path CONFIG_PATH, which
 * BluePrintFacade.create loads in the constructor. The class exposes that blueprint as a
 * MulticlassPredictor, together with the explanation method that ClassificationPredictorImpl finds
 * by name. main runs CheckBluePrint against the same config in non-concurrent mode.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckBluePrint;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class DRModel implements MulticlassPredictor, Serializable {

    BluePrintFacade<Row, Map<String,Double>> scorer;

    public static final String CONFIG_PATH = "/dr660e2a3080453d58600f3252/bp.json";

    /**
     * The labels are fixed here and not taken from the config. The field name matters because
     * ClassificationPredictorImpl reads a field called classLabels by reflection.
     */
    private String[] classLabels = new String[]{"1", "0"};

    public DRModel() throws IOException {
        this(false);
    }

    /**
     * doConcurrently is handed straight to BluePrintFacade.create; the no-argument constructor
     * passes false.
     */
    public DRModel(boolean doConcurrently) throws IOException {
        scorer = BluePrintFacade.create(CONFIG_PATH, doConcurrently);
    }

    public double score(Row row) throws Exception {
        // Returns the value of the first entry in the score map's iteration order.
        return scorer.score((Row) row).entrySet().iterator().next().getValue();
    }

    @Override
    public Map<String, Double> classificationScore(
            Row rowToScore) throws Exception {
        return scorer.score(rowToScore);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(
            Row rowToScore, ExplanationParams explanationParams) throws Exception {
        // Delegates to the facade. The method's name and (Row, ExplanationParams) signature are
        // what ClassificationPredictorImpl looks up by reflection.
        return scorer.scoreClassificationWithExplanations(rowToScore, explanationParams);
    }

    /**
     * The metaInfo of the bundled config; PredictorBase looks this method up by its name.
     */
    public Map<String, String> getModelInfo() {
        return scorer.getConfigReader().getConfigBluePrint().getMetaInfo();
    }

    @Override
    public String[]  get_double_predictors() {
        return scorer.getDoublePredictors();
    }

    @Override
    public String[]  get_string_predictors() {
        return scorer.getStringPredictors();
    }

    public static void main(String[] args) {

        CheckBluePrint checkBluePrint = new CheckBluePrint();
        checkBluePrint.configPath = CONFIG_PATH;
        checkBluePrint.isConcurrentMode = "false";
        checkBluePrint.isDebug = "";

        CheckBluePrint.run(checkBluePrint);
    }

}

/*
 * Offers one model through regression, explanation and time-series scoring by passing every call
 * to a BluePrintFacade built from a configuration resource. The time-series overloads first set a
 * forecast point or prediction range on that facade and then score the rows. The version and
 * metadata string are returned as they are. main runs a blueprint check against the same
 * configuration.
 */
package com.dorralin.prediction.dr615b4569c0ec0e990ee71274;

import com.dorralin.general.BluePrintFacade;
import com.dorralin.general.CheckBluePrint;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DRModel implements Predictor, TimeSeriesPredictor, Serializable {
    /**
     * Classpath resource of the blueprint configuration, shared by the constructors and main.
     */
    public static final String CONFIG_PATH = ("/dr615b4569c0ec0e990ee71274/bp.json");
    private final int version = 1;
    private final String metadata = "{\"lid\": \"615b4569c0ec0e990ee71274\", \"blueprint\": {\"1\": [[\"NUM\"], [\"NDC atol=1e-12;rtol=1e-12\"], \"T add_orig_col=True\"], \"3\": [[\"2\"], [\"SGDRA cs_l=20.0;b=0.15;t_n=5;t_a=1;t_m=RMSE;shap_fit=True\"], \"P shap_predict=False\"], \"2\": [[\"1\"], [\"RST\"], \"T add_orig_col=True\"]}, \"pid\": \"615b447ecd3f65bac3396c10\"}";
    BluePrintFacade scorer;

    public DRModel() throws IOException {
        this(false);
    }

    /**
     * IOException from building the facade propagates from both constructors. The no-argument
     * constructor scores without concurrency.
     */
    public DRModel(boolean doConcurrently) throws IOException {
        scorer = BluePrintFacade.create(CONFIG_PATH, doConcurrently);
    }

    @Override
    public double score(Row line) throws Exception {
        // The facade's result is cast to Double and unboxed, so a null or non-Double result fails
        // here.
        return (double) scorer.score(line);
    }

    public Score<Double> scoreRegressionWithExplanations(Row line, ExplanationParams params) throws Exception {
        return (Score<Double>) scorer.scoreRegressionWithExplanations(line,params);
    }

    @Override
    public String[] get_double_predictors() {
        return scorer.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return scorer.getStringPredictors();
    }

    public Map<String, String> getModelInfo() {
        return scorer.getConfigReader().getConfigBluePrint().getValidationInputParams().getModelInfo();
    }

    public int getVersion() {
        return version;
    }

    public String getMetadata() {
        return metadata;
    }

    public static void main(String[] args) {
        // Runs the check on the same configuration in non-concurrent mode.
        CheckBluePrint check = new CheckBluePrint();
        check.configPath = CONFIG_PATH;
        check.isConcurrentMode = "false";
        check.isDebug = "";
        CheckBluePrint.run(check);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> line) {
        // The unchecked cast relies on the facade returning time-series scores when given a list
        // of rows.
        return (List<TimeSeriesScore<Double>>) scorer.score(line);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> line, String forecastPoit) {
        // The forecast point is set on the facade before scoring, because score receives only the
        // rows.
        scorer.setForecastPoint(forecastPoit);
        return (List<TimeSeriesScore<Double>>) scorer.score(line);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> line, String predStart, String predEnd) {
        // The prediction range is set the same way before scoring, with both bounds passed as
        // strings.
        scorer.setPredictionRange(predStart, predEnd);
        return (List<TimeSeriesScore<Double>>) scorer.score(line);
    }
}

/*
 * Wraps a blueprint scorer loaded from a bundled configuration resource and exposes it through the
 * regression and time-series predictor interfaces. Both constructors build one BluePrintFacade
 * from CONFIG_PATH. Every scoring, predictor-name and model-info method then delegates to that
 * single instance, so it is the state all calls share. The embedded metadata JSON is only returned
 * as text and plays no part in building the scorer. The main method runs a blueprint check against
 * the same resource path.
 */
package com.dorralin.prediction.dr67bc94a5e5e07243c4b35f7b;

import com.dorralin.general.v1_4_26.BluePrintFacade;
import com.dorralin.general.v1_4_26.CheckBluePrint;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This model implementation is created with 1 blueprints.
 */
public class DRModel implements Predictor, TimeSeriesPredictor, Serializable {

    /**
     * Resource path handed to BluePrintFacade.create and to CheckBluePrint; the scoring pipeline
     * comes from this file, not from the metadata string below.
     */
    public static final String CONFIG_PATH = "/dr67bc94a5e5e07243c4b35f7b/bp.json";
    /**
     * Matches the v1_4_26 segment of the imported versioned packages; nothing in this class reads
     * it.
     */
    public static final String VERSION = "v1_4_26";

    /**
     * Fixed at 1 and returned by getVersion; it is separate from VERSION.
     */
    private final int version = 1;
    /**
     * JSON describing a regression pipeline of five nodes over 33 double and 0 string inputs. SDP
     * feeds V1, V1 feeds V2, and V2 feeds the margin modeler V3. V4 takes V1's 33 columns plus
     * V3's single output, which addPredictionToBoost marks as the value to boost. Only getMetadata
     * returns this text.
     */
    private final String metadata = "{\"pid\": \"TODO\", \"lid\": \"TODO\", \"blueprint\": " +
        "{\"metaInfo\": {\"Model-Type\": \"Regression\", " +
        "\"Model-ID\": \"67bc94a5e5e07243c4b35f7b\", " +
        "\"Project-ID\": \"67bc9362bfeedd562748488d\", " +
        "\"Project-Name\": \"juniors_3_year_stats_regression.csv - 2025-02-24 17:42:26\", " +
        "\"Project-Creation-Time\": \"2025-02-24T15:42:38.438648\", " +
        "\"Target-Name\": \"Grade 2014\", \"Feature-Lists\": \"Informative Features\", \"Metric\": \"RMSE\", " +
        "\"Exponential-Trend\": false, \"Is-Time-Series\": false}, " +
        "\"configModelProps\": {\"lid\": [\"67bc94a5e5e07243c4b35f7b\"], " +
        "\"type\": \"regression\", \"labels\": [], \"modelAggregationType\": \"regular\"}, " +
        "\"configColumnIndexes\": {\"exposure\": -1, \"offset\": [], \"predictionsToBoost\": -1, " +
        "\"forecastDistanceDirect\": -1, \"seriesId\": -1, \"isSeriesIdNumeric\": true}, " +
        "\"blueprints\": [[{\"parents\": [], \"info\": {\"code\": \"DP\", \"type\": \"transform\", " +
        "\"name\": \"SDP\"}, \"configInput\": {\"isSparse\": false, \"isSinglePrecision\": false, " +
        "\"numDouble\": 33, \"numString\": 0, \"inputTransformType\": null, \"srcStartDouble\": [], " +
        "\"destStartDouble\": [], \"qtyDouble\": [], \"srcStartString\": [], \"destStartString\": [], " +
        "\"qtyString\": [], \"addPredictionToBoost\": []}, \"configOutput\": {\"isSparse\": false, " +
        "\"isSinglePrecision\": false, \"numDouble\": 33, \"numString\": 0, \"outputTransformType\": null}, " +
        "\"anonymousTransform\": null}, {\"parents\": [\"SDP\"], \"info\": {\"code\": \"PNI2\", " +
        "\"type\": \"transform\", \"name\": \"V1\"}, \"configInput\": {\"isSparse\": false, " +
        "\"isSinglePrecision\": false, \"numDouble\": 33, \"numString\": 0, " +
        "\"inputTransformType\": null, \"srcStartDouble\": [[0]], \"destStartDouble\": [[0]], " +
        "\"qtyDouble\": [[33]], \"srcStartString\": [[]], " +
        "\"destStartString\": [[]], \"qtyString\": [[]], \"addPredictionToBoost\": [false]}, " +
        "\"configOutput\": {\"isSparse\": false, \"isSinglePrecision\": true, \"numDouble\": 33, \"numString\": 0, " +
        "\"outputTransformType\": null}, \"anonymousTransform\": null}, {\"parents\": [\"V1\"], " +
        "\"info\": {\"code\": \"RST\", \"type\": \"transform\", " +
        "\"name\": \"V2\"}, \"configInput\": {\"isSparse\": false, \"isSinglePrecision\": true, \"numDouble\": 33, \"numString\": 0, \"inputTransformType\": null, \"srcStartDouble\": [[0]], " +
        "\"destStartDouble\": [[0]], \"qtyDouble\": [[33]], \"srcStartString\": [[]], \"destStartString\": [[]], \"qtyString\": [[]], \"addPredictionToBoost\": [false]}, " +
        "\"configOutput\": {\"isSparse\": false, \"isSinglePrecision\": true, \"numDouble\": 33, \"numString\": 0, \"outputTransformType\": null}, " +
        "\"anonymousTransform\": null}, {\"parents\": [\"V2\"], \"info\": {\"code\": \"BaseModeler\", " +
        "\"type\": \"predict_margin\", \"name\": \"V3\"}, \"configInput\": {\"isSparse\": false, " +
        "\"isSinglePrecision\": true, \"numDouble\": 33, \"numString\": 0, \"inputTransformType\": null, " +
        "\"srcStartDouble\": [[0]], \"destStartDouble\": [[0]], \"qtyDouble\": [[33]], \"srcStartString\": [[]], " +
        "\"destStartString\": [[]], \"qtyString\": [[]], \"addPredictionToBoost\": [false]}, " +
        "\"configOutput\": {\"isSparse\": false, \"isSinglePrecision\": false, \"numDouble\": 1, \"numString\": 0, " +
        "\"outputTransformType\": null}, \"anonymousTransform\": null}, {\"parents\": [\"V1\", \"V3\"], " +
        "\"info\": {\"code\": \"XLModeler\", \"type\": \"predict\", \"name\": \"V4\"}, \"configInput\": " +
        "{\"isSparse\": false, \"isSinglePrecision\": true, \"numDouble\": 33, \"numString\": 0, " +
        "\"inputTransformType\": null, \"srcStartDouble\": [[0], []], \"destStartDouble\": [[0], []], " +
        "\"qtyDouble\": [[33], []], \"srcStartString\": [[], []], \"destStartString\": [[], []], " +
        "\"qtyString\": [[], []], \"addPredictionToBoost\": [false, true]}, \"configOutput\": " +
        "{\"isSparse\": false, \"isSinglePrecision\": false, \"numDouble\": 1, \"numString\": 0, " +
        "\"outputTransformType\": null}, \"anonymousTransform\": null}]], \"additions\": " +
        "{\"inputTransformType\": null, \"outputTransformType\": null}, " +
        "\"isTS\": false, \"pid\": \"67bc9362bfeedd562748488d\"}}";

    /**
     * Created once by the constructor and used by every method; it is package-private, so code in
     * the same package can replace it.
     */
    BluePrintFacade scorer;

    public DRModel() throws IOException {
        this(false);
    }

    /**
     * The debug flag goes straight to BluePrintFacade.create, and any IOException from loading the
     * configuration propagates to the caller.
     */
    public DRModel(boolean debug) throws IOException {
        this.scorer = BluePrintFacade.create(CONFIG_PATH, debug);
    }

    /**
     * The facade's result is cast to Double, so a result of another type fails with
     * ClassCastException and a null fails on unboxing.
     */
    @Override
    public double score(Row row) throws Exception {
        return (Double) scorer.score(row);
    }

    /**
     * Delegates the row and explanation settings unchanged and returns the facade's typed score
     * with its explanations.
     */
    public Score<Double> scoreRegressionWithExplanations(Row row, ExplanationParams explanationParams) throws Exception {
        return scorer.scoreRegressionWithExplanations(row, explanationParams);
    }

    /**
     * Names of the numeric inputs, as reported by the loaded configuration.
     */
    @Override
    public String[] get_double_predictors() {
        return scorer.getDoublePredictors();
    }

    /**
     * Names of the text inputs, as reported by the loaded configuration.
     */
    @Override
    public String[] get_string_predictors() {
        return scorer.getStringPredictors();
    }

    /**
     * Reads the metaInfo map from the configuration the facade parsed, not from the metadata
     * field.
     */
    public Map<String, String> getModelInfo() {
        return scorer.getConfigReader().getConfigBluePrint().getMetaInfo();
    }

    public int getVersion() {
        return this.version;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Sets the check's string fields before calling run: the config path and concurrent mode as
     * the string "false".
     */
    public static void main(String[] args) {
        CheckBluePrint checkBluePrint = new CheckBluePrint();
        checkBluePrint.configPath = CONFIG_PATH;
        checkBluePrint.isConcurrentMode = "false";
        checkBluePrint.isDebug = "";
        CheckBluePrint.run(checkBluePrint);
    }

    /**
     * The options are stored on the shared scorer before the list is scored, so this call order
     * matters. The raw List cast returns the facade's result without checking that its elements
     * are TimeSeriesScore<Double>.
     */
    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> list, TimeSeriesOptions options) {
        scorer.setTsOptions(options);
        return (List) scorer.score(list);
    }
}

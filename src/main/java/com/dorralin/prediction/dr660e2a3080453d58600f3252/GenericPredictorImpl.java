/*
 * Adapts GenericBlueprintFacade to IGenericPredictor. Incoming maps are turned into Rows by a
 * FeatureExtractor built from the facade's predictor lists, then scored together through
 * scoreToMap. The model id and default explanation params are null, and model info is a new empty
 * map on every call.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericPredictorImpl implements IGenericPredictor {
    private final GenericBlueprintFacade facade;
    private final FeatureExtractor featureExtractor;

    public GenericPredictorImpl(GenericBlueprintFacade facade) {
        this.facade = facade;
        // With parseInfAsNull set to false, "inf" and "-inf" in any letter case become infinities
        // rather than NaN.
        this.featureExtractor = new FeatureExtractor(
                facade.get_double_predictors(),
                facade.get_string_predictors(),
                false
        );
    }

    @Override
    public String getModelId() {
        return null;
    }

    @Override
    public LinkedHashMap<String, Class> getFeatures() {
        return featureExtractor.getFeatures();
    }

    @Override
    public Class<?> getPredictorClass() {
        return GenericPredictorImpl.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return null;
    }

    @Override
    public Map<String, String> getModelInfo() {
        return new HashMap<>();
    }


    @Override
    public List<LinkedHashMap<String, ?>> scoreToMap(ArrayList<? extends Map<String, ?>> rows) {
        ArrayList<Row> input = extractRows(rows);
        return facade.scoreToMap(input);
    }

    @Override
    public String[] getClassLabels() {
        return facade.getClassLabels();
    }

    private ArrayList<Row> extractRows(ArrayList<? extends Map<String, ?>> inputs) {
        ArrayList<Row> result = new ArrayList<Row>(inputs.size());
        for(Map<String, ?> in: inputs){
            // No sanitizing is done, so input keys must equal the feature names exactly. Extra
            // keys are ignored, and a missing feature throws IllegalArgumentException.
            result.add(featureExtractor.extractFeaturesWithoutSanitize(in));
        }
        return result;
    }
}

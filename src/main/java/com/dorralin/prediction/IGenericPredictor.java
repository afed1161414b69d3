package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic predictor interface covering scoring to maps.
 */
public interface IGenericPredictor extends IPredictorInfo {
    /**
     * Scores the given rows.
     *
     * @param rows Scoring rows
     * @return List of predictions, one map per row
     */
    List<LinkedHashMap<String, ?>> scoreToMap(ArrayList<? extends Map<String, ?>> rows);
    /**
     * Returns the class labels of the model.
     *
     * @return Class labels
     */
    String[] getClassLabels();
}

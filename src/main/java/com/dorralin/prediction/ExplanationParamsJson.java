/*
 * Gson target whose public fields match the keys of the initialization JSON by name. initialize
 * turns the flat arrays into a per-feature impact map and wraps everything in
 * ExplanationParamsImpl.
 */
package com.dorralin.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExplanationParamsJson {
    public int max_codes;
    public double threshold_low;
    public double threshold_high;
    public String[] columns;
    public Object[] values;
    public double[] weights;
    public int[] rows_lookup;
    public Explanation.ExplanationType type;

    public ExplanationParams initialize() {
        // Insertion order keeps the column order, and a repeated column name replaces the earlier
        // entry.
        Map<String, ExplanationParams.FeatureImpact<?>> impact = new LinkedHashMap<>();
        // rows_lookup holds one more offset than there are features: feature i owns the entries of
        // values and weights from rows_lookup[i] up to, but not including, rows_lookup[i + 1]. For
        // example, [0, 2, 5] gives columns[0] two entries and columns[1] three. With fewer than
        // two offsets no feature is built.
        for (int i = 0; i < rows_lookup.length - 1; i++) {
            int start = rows_lookup[i];
            int end = rows_lookup[i + 1];
            Object[] values = new Object[end - start];
            double[] weights = new double[end - start];
            String featureName = columns[i];
            System.arraycopy(this.values, start, values, 0, end - start);
            System.arraycopy(this.weights, start, weights, 0, end - start);
            impact.put(featureName, new FeatureImpactImpl<Object>(featureName, values, weights));
        }
        return new ExplanationParamsImpl(max_codes, threshold_high, threshold_low, type, impact);
    }
}

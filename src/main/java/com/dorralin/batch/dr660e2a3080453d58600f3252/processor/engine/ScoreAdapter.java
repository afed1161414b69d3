/*
 * Turns one scored input row into an output row. toRow first builds the base from the
 * passed-through input columns, then lets the subclass add its score columns, then appends
 * explanation columns. Because the result is a LinkedHashMap, this order puts score and
 * explanation keys after the inputs. A key that matches an input name keeps the input's position
 * but takes the new value. The classification subclass writes one column per class label, and the
 * regression subclass writes one column under the prediction name. Each subclass's toString
 * renders the score and the inputs.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every type of predictions should be encapsulated in an adapter class which is responsible for:
 * - Initializing the output row
 * - assigning the inputs
 * - adding each score column
 * - appending Explanation columns
 *
 * @param <T> score type. Map<String, Double> or Double
 */
abstract class ScoreAdapter<T> {
    protected final T score;
    protected final LinkedHashMap<String, ?> inputs;
    protected final Set<String> passThroughColumns;
    protected final ExplanationParams params;
    protected final List<Explanation> explanations;

    ScoreAdapter(T score, ExplanationParams params, List<Explanation> explanations, LinkedHashMap<String, ?> inputs, Set<String> pathThroughColumns) {
        this.score = score;
        this.inputs = inputs;
        this.passThroughColumns = pathThroughColumns;
        this.explanations = explanations;
        this.params = params;
    }

    LinkedHashMap<String, ?> toRow() {
        LinkedHashMap<String, Object> result = initializeOutputRow(inputs);
        appendScoreColumns(score, result);
        appendExplanationColumns(result);
        return result;
    }

    abstract void appendScoreColumns(T score, LinkedHashMap<String, Object> rowWithInputs);

    protected LinkedHashMap<String, Object> initializeOutputRow(LinkedHashMap<String, ?> inputs) {
        // A null or empty passthrough set, or null inputs, gives an empty base row, so only score
        // and explanation columns are written.
        if (passThroughColumns == null || passThroughColumns.isEmpty() || inputs == null) {
            return new LinkedHashMap<>();
        } else if (passThroughColumns.contains(BatchExecutorBuilder.PASSTHOUGH_COLUMNS_ALL) && passThroughColumns.size() == 1) {
            return new LinkedHashMap<>(inputs);
        } else {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            // Iterating the inputs rather than the set keeps the input column order. Names in the
            // set that are absent from the inputs are ignored.
            for (Map.Entry<String, ?> entry : inputs.entrySet()) {
                if (passThroughColumns.contains(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    }

    protected void appendExplanationColumns(LinkedHashMap<String, Object> output) {
        // Null params means no explanations were requested, so no explanation columns are added at
        // all.
        if (params == null) {
            return;
        }

        // Always writes getMaxCodes groups of four columns, even when fewer explanations came
        // back; missing slots get empty strings so every row has the same columns. For example,
        // maxCodes 3 with one explanation fills EXPLANATION_1_* and leaves EXPLANATION_2_* and
        // EXPLANATION_3_* empty.
        for (int i = 0; i < params.getMaxCodes(); i ++) {
            Explanation explanation = explanations!=null && i < explanations.size()? explanations.get(i) : null;
            String featureName = explanation != null ? explanation.getFeatureName(): "";
            String featureValue = explanation != null ? String.format("'%s'",explanation.getFeatureValue()): "";
            String strength = explanation != null ? explanation.getStrength().toString(): "";
            String metric = explanation != null ? explanation.getStrengthScore() + "": "";
            output.put(String.format("EXPLANATION_%s_FEATURE_NAME", i+1), featureName);
            // The STRENGTH column holds the numeric strength score, while QUALITATIVE_STRENGTH
            // holds the strength's toString; the actual value is wrapped in single quotes.
            output.put(String.format("EXPLANATION_%s_STRENGTH", i+1), metric);
            output.put(String.format("EXPLANATION_%s_ACTUAL_VALUE", i+1), featureValue);
            output.put(String.format("EXPLANATION_%s_QUALITATIVE_STRENGTH", i+1), strength);
        }

    }

    static class ClassificationScoreAdapter extends ScoreAdapter<Map<String, Double>> {
        private final String[] classLabels;

        ClassificationScoreAdapter(Map<String, Double> score, ExplanationParams params, List<Explanation> explanations, String[] classLabels,
                                   LinkedHashMap<String, ?> inputs, Set<String> pathThroughColumns
        ) {
            super(score, params, explanations, inputs, pathThroughColumns);
            this.classLabels = classLabels;
        }

        @Override
        void appendScoreColumns(Map<String, Double> score, LinkedHashMap<String, Object> rowWithInputs) {
            // Columns follow the classLabels order, named like "target_yes_PREDICTION" for label
            // "yes". A label missing from the score map gets a null value.
            for (String className : classLabels) {
                String scoreName = "target_" + className + "_PREDICTION";
                rowWithInputs.put(scoreName, score.get(className));
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("score:{");
            for (int labelIndex=0; labelIndex<classLabels.length; labelIndex++){
                String label = classLabels[labelIndex];
                sb.append(label).append(":").append(score.get(label));
                // The comma goes only between entries, so there is no trailing separator; the
                // inputs loop below uses its running index for the same purpose.
                if (labelIndex < classLabels.length -1){
                    sb.append(",");
                }
            }
            sb.append("},");

            int inputParamIndex = 0;
            sb.append("inputs:{");
            for(String key: inputs.keySet()){
                sb.append(key).append(":").append(inputs.get(key));
                if( inputParamIndex< inputs.size()-1){
                    sb.append(",");
                }
                inputParamIndex++;
            }
            sb.append("}");
            return sb.toString();
        }
    }

    static class RegressionScoreAdapter extends ScoreAdapter<Double> {
        private final String predName;

        RegressionScoreAdapter(Double score, ExplanationParams params, List<Explanation> explanations, String predName, LinkedHashMap<String, ?> inputs, Set<String> pathThroughColumns) {
            super(score, params, explanations, inputs, pathThroughColumns);
            this.predName = predName;
        }

        @Override
        void appendScoreColumns(Double score, LinkedHashMap<String, Object> rowWithInputs) {
            // Regression adds a single column keyed by the prediction name, holding the boxed
            // score.
            rowWithInputs.put(predName, score);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("score:").append(score).append(",");
            int inputParamIndex = 0;
            sb.append("inputs:{");
            for(String key: inputs.keySet()){
                sb.append(key).append(":").append(inputs.get(key));
                if( inputParamIndex< inputs.size()-1){
                    sb.append(",");
                }
                inputParamIndex++;
            }
            sb.append("}");
            return sb.toString();
        }
    }
}

/*
 * Loads explanation settings from JSON and turns per-feature raw contributions into ranked
 * explanations. computeScore derives a contribution by comparing the original prediction with
 * weighted synthetic predictions on a decision scale. performExplanation uses the thresholds to
 * decide whether to explain at all. computeExplanations ranks the contributions and builds
 * explanation objects that keep the settings for later grading.
 */
package com.dorralin.prediction;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ExplanationUtil {
    public static ExplanationParams getModelExplanationParams(String modelId) {
        // The leading slash makes the resource path absolute from the classpath root.
        String predictionExplanationResourcePath = String.format("/dr%s/prediction_explanation_initialization.json", modelId);
        return extractExplanationParamsFromStream(ExplanationUtil.class.getResourceAsStream(predictionExplanationResourcePath));
    }

    public static ExplanationParams extractExplanationParamsFromStream(InputStream paramsStream) {
        Gson gson = new Gson();
        return gson.fromJson(new InputStreamReader(paramsStream, StandardCharsets.UTF_8), ExplanationParamsJson.class).initialize();
    }

    /**
     * The contribution is the decision-scale original minus the weighted sum of the decision-scale
     * synthetic predictions, so weights needs at least as many entries as synthPreds. For example,
     * a binary model with original 0.7311 (log-odds 1.0) and one synthetic prediction of 0.5
     * (log-odds 0) at weight 1 gives 1.0.
     */
    public static double computeScore(double originalPred, double[] synthPreds, double[] weights, boolean isBinary, String metric) {
        double result = 0;
        for (int i = 0; i < synthPreds.length; i++) {
            double synthPred = synthPreds[i];
            double weight = weights[i];
            result += weight * toDecisionScale(synthPred, metric, isBinary);
        }
        return toDecisionScale(originalPred, metric, isBinary) - result;
    }

    public static Score<Map<String, Double>> initializeClassificationScore(Map<String, Double> score, List<Explanation> explanations) {
        return new ClassificationScore(score, explanations);
    }

    public static Score<Double> initializeRegressionScore(double score, List<Explanation> explanations) {
        return new RegressionScore(score, explanations);
    }

    public static List<Explanation> computeExplanations(List<BaseDataStructure> dpOutputs, List<Tuple<String, Double>> rawScores,
                                                        ExplanationParams params) {
        List<Explanation> result = new ArrayList<>();
        List<Integer> indexes = IntStream.range(0, rawScores.size()).boxed().collect(Collectors.toList());
        // Sorting is ascending by absolute raw score, so the largest contributions sit at the end
        // of the list.
        indexes.sort(Comparator.comparingDouble((i) -> Math.abs(rawScores.get(i).getSecondItem())));

        double sumOfTopTen = 0;
        // The ten largest absolute scores form the divisor for every relative score, whatever
        // maxCodes is.
        for (int j = 0, qty = Math.min(10, indexes.size()); j < qty; j++) {
            sumOfTopTen += Math.abs(rawScores.get(indexes.get(indexes.size() - j - 1)).getSecondItem());
        }
        // Only the last maxCodes indexes are candidates, and they are walked from the end, so
        // output runs from largest to smallest. For example, scores a=3, b=-1, c=0 with maxCodes 2
        // give a (3/4 = 0.75) and then b (-1/4 = -0.25).
        int start = Math.max(0, indexes.size() - params.getMaxCodes());
        List<Integer> candidates = indexes.subList(start, indexes.size());
        for (int k = 0; k < candidates.size(); k++) {
            int j = candidates.get(candidates.size() - k - 1);
            Tuple<String, Double> fscore = rawScores.get(j);
            // Zero contributions are dropped, so the list can hold fewer than maxCodes items, and
            // division only happens when the divisor is positive.
            if (Math.abs(fscore.getSecondItem()) > 0) {
                String featureName = fscore.getFirstItem();
                // String concatenation turns a null value into the text null.
                String featureValue = findValue(dpOutputs, featureName) + "";
                double absoluteScore = fscore.getSecondItem();
                double relativeScore = absoluteScore / sumOfTopTen;
                result.add(new ExplanationImpl(featureName, featureValue, absoluteScore, relativeScore, params.getType(), params));
            }
        }
        return result;
    }

    public static boolean performExplanation(List<BaseDataStructure> bsds, double pred, ExplanationParams params) {
        // The prediction is divided by the first structure's exposure before the comparison, and
        // an empty list throws from get(0). For example, with low 0.2 and high 0.8, a scaled
        // prediction of 0.9 means explain.
        pred /= bsds.get(0).exposure;
        return pred < params.getThresholdLow() || pred > params.getThresholdHigh();
    }

    private static Object findValue(List<BaseDataStructure> dpOutputs, String featureName) {
        // Returns from the first structure whose get does not throw IllegalArgumentException; if
        // every structure throws, the feature is reported as missing.
        for (BaseDataStructure bsd : dpOutputs) {
            try {
                return bsd.get(featureName);
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw new RuntimeException("Could not find value for feature " + featureName);
    }

    private static Double clipped_logit(Double value, Double eps) {
        // Clamping keeps the log finite: 1.0 becomes 0.999999, which gives about 13.8 instead of
        // infinity.
        value = Math.min(value, 1 - eps);
        value = Math.max(value, eps);
        return Math.log(value / (1 - value));
    }

    private static Double toDecisionScale(Double value, String metric, boolean isBinary) {
        // Binary models always use log-odds, whatever the metric.
        if (isBinary) {
            return clipped_logit(value, 1e-6);
        }
        // This check comes before the switch because switching on a null String throws
        // NullPointerException.
        if (metric == null) {
            return value;
        }
        switch (metric) {
            case "Poisson Deviance":
            case "Weighted Poisson Deviance":
            case "Tweedie Deviance":
            case "Weighted Tweedie Deviance":
            case "Gamma Deviance":
            case "Weighted Gamma Deviance":
            case "RMSLE":
            case "Weighted RMSLE":
                // These metrics compare values on a log scale, floored at 1e-6 so that zero or
                // negative values stay finite.
                return Math.log(Math.max(1e-6, value));
            default:
                return value;
        }
    }
}

/*
 * Holds a classification result, a map from class label to value, together with its feature
 * explanations, and renders both as one readable string. The map and list are stored as given and
 * returned by the getters without copying.
 */
package com.dorralin.prediction;

import java.util.List;
import java.util.Map;

public class ClassificationScore implements Score<Map<String, Double>> {
    private final Map<String, Double> score;
    private final List<Explanation> explanations;

    public ClassificationScore(Map<String, Double> score, List<Explanation> explanations) {
        this.score = score;
        this.explanations = explanations;
    }

    @Override
    public Map<String, Double> getScore() {
        return score;
    }

    @Override
    public List<Explanation> getPredictionExplanation() {
        return explanations;
    }

    @Override
    public String toString() {
        // The builder starts with the literal prefix {score: { and the entries follow in the map's
        // own iteration order.
        StringBuilder sb = new StringBuilder(String.format("{score: {", score));
        int count = 0;
        for (String k : score.keySet()) {
            sb.append(k).append(": ").append(score.get(k));
            // The counter puts a separator after every entry except the last.
            if (count < score.size() - 1) {
                sb.append(", ");
            }
            count++;
        }
        // A null and an empty explanation list print the same way. For example, labels a=0.2 and
        // b=0.8 with no explanations give {score: {a: 0.2, b: 0.8}, explanations: []}.
        if (explanations != null && !explanations.isEmpty()) {
            sb.append("}, explanations: [");
            for (int i = 0; i < explanations.size(); i++) {
                Explanation explanation = explanations.get(i);
                sb.append(explanation);
                if (i < explanations.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]}");
            return sb.toString();
        } else {
            sb.append("}, explanations: []}");
            return sb.toString();
        }
    }
}

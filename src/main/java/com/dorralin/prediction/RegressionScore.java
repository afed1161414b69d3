package com.dorralin.prediction;

import java.util.List;

/**
 * Holds a single regression value and optional explanations. toString prints an empty
 * explanation list when explanations is null or empty.
 */
public class RegressionScore implements Score<Double> {
    private final double score;
    private final List<Explanation> explanations;

    public RegressionScore(double score, List<Explanation> explanations) {
        this.score = score;
        this.explanations = explanations;
    }

    @Override
    public Double getScore() {
        return score;
    }

    @Override
    public List<Explanation> getPredictionExplanation() {
        return explanations;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{score: ").append(score).append(", explanations: [");
        if (explanations != null) {
            for (int i = 0; i < explanations.size(); i++) {
                sb.append(explanations.get(i));
                if (i < explanations.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]}");
        return sb.toString();
    }
}

package com.dorralin.prediction;

import java.util.List;

/**
 * Holds a single regression value and its explanations, which may be null.
 */
public class RegressionScore implements Score<Double> {
    /**
     * Stored as a primitive, so getScore never returns null.
     */
    private final double score;
    private final List<Explanation> explanations;

    public RegressionScore(double score, List<Explanation> explanations) {
        this.score = score;
        // Kept as passed, without a copy, so later changes by the caller show through.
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
}

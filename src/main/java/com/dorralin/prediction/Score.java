package com.dorralin.prediction;

import java.util.List;

/**
 * A score with its prediction explanations; the explanations are null when none were computed.
 */
public interface Score<T> {
    /**
     * Generic, so each kind of score returns its own value type.
     */
    T getScore();

    List<Explanation> getPredictionExplanation();
}

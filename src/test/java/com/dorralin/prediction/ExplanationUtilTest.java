package com.dorralin.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExplanationUtilTest {

    @Test
    void regressionScoreHoldsTheGivenScoreAndExplanations() {
        List<Explanation> explanations = Collections.singletonList(
                new ExplanationImpl("x1", "3.0", 1.5, 1.0, Explanation.ExplanationType.XEMP, null));
        Score<Double> score = ExplanationUtil.initializeRegressionScore(2.5, explanations);
        assertEquals(2.5, score.getScore());
        assertSame(explanations, score.getPredictionExplanation());
    }
}

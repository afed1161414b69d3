/*
 * Scores the bundled model through DRModel directly and through ClassificationPredictorImpl, which
 * takes rows as maps keyed by feature name or as lists in feature order. Explanations are checked
 * for their order, their strength, the maximum count and the threshold band, inside which none are
 * returned. Score events are checked to carry the sender, input, output and a positive duration
 * for each call.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The Java prediction API on the bundled model (src/main/resources/dr660e2a3080453d58600f3252),
 * with the predictor built over DRModel as the batch scorer builds it.
 */
class BundledModelTest {

    /**
     * Insertion order age, income, plan matches the model's feature order.
     */
    private static Map<String, Object> customer(Object age, Object income, Object plan) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("age", age);
        row.put("income", income);
        row.put("plan", plan);
        return row;
    }

    @Test
    void scoresThroughDrModelAndClassificationPredictor() throws Exception {
        DRModel model = new DRModel();
        Row row = new Row();
        // Numeric features go in d in feature order, and the string feature plan goes in s.
        row.d = new double[]{19, 12000};
        row.s = new String[]{"basic"};
        Map<String, Double> proba = model.classificationScore(row);
        assertEquals(Arrays.asList("1", "0"), new ArrayList<>(proba.keySet()));
        assertEquals(0.14185106490048782, proba.get("1"), 1e-12);
        assertEquals(1.0, proba.get("1") + proba.get("0"), 1e-12);
        // score returns the probability of class "1".
        assertEquals(proba.get("1"), model.score(row));

        ClassificationPredictorImpl predictor = new ClassificationPredictorImpl(model);
        // Income given as the string "12000" scores the same as the number, so the predictor
        // converts it.
        assertEquals(proba, predictor.score(customer(19, "12000", "basic")));
        // A list is read by position in feature order.
        assertEquals(proba, predictor.score(Arrays.asList(19, 12000, "basic")));
        assertArrayEquals(new String[]{"1", "0"}, predictor.getClassLabels());
        assertEquals(Arrays.asList("age", "income", "plan"), new ArrayList<>(predictor.getFeatures().keySet()));
        assertEquals(String.class, predictor.getFeatures().get("plan"));
        assertEquals("660e2a3080453d58600f3252", predictor.getModelId());
        assertEquals("target", predictor.getModelInfo().get("Target-Name"));
    }

    @Test
    void explanationsNameTheStrongestFeaturesOutsideTheThresholds() throws Exception {
        ClassificationPredictorImpl predictor = new ClassificationPredictorImpl(new DRModel());
        Map<String, Object> row = customer(35, 52000, "premium");

        Score<Map<String, Double>> explained = predictor.scoreWithExplanations(row);
        assertEquals(predictor.score(row), explained.getScore());
        List<String> names = explained.getPredictionExplanation().stream()
                .map(Explanation::getFeatureName).collect(Collectors.toList());
        // The three names are listed strongest first.
        assertEquals(Arrays.asList("plan", "income", "age"), names);
        Explanation strongest = explained.getPredictionExplanation().get(0);
        assertEquals("premium", strongest.getFeatureValue());
        assertEquals(Explanation.ExplanationStrength.PLUS_STRONG, strongest.getStrength());

        ExplanationParams params = predictor.getDefaultPredictionExplanationParams();
        // withMaxCodes(1) keeps only the strongest explanation.
        Score<Map<String, Double>> top = predictor.scoreWithExplanations(row, params.withMaxCodes(1));
        assertEquals(1, top.getPredictionExplanation().size());
        assertEquals("plan", top.getPredictionExplanation().get(0).getFeatureName());

        // P(1) = 0.76 lies within [0.1, 0.9]
        Score<Map<String, Double>> inside = predictor.scoreWithExplanations(
                Arrays.asList(35, 52000, "premium"), params.withThresholdLow(0.1).withThresholdHigh(0.9));
        assertEquals(explained.getScore(), inside.getScore());
        // Inside the band the score is unchanged, but no explanations are produced.
        assertNull(inside.getPredictionExplanation());
    }

    @Test
    void classificationScoreEventsCarryInputOutputAndDuration() throws Exception {
        ClassificationPredictorImpl predictor = new ClassificationPredictorImpl(new DRModel());
        List<ClassificationScoreEventInfo> events = new ArrayList<>();
        predictor.getScoreEvent().subscribe(events::add);
        Map<String, Object> row = customer(19, 12000, "basic");
        Map<String, Double> proba = predictor.score(row);
        predictor.score(Arrays.asList(19, 12000, "basic"));

        assertEquals(2, events.size());
        assertSame(predictor, events.get(0).getSender());
        // The first event holds the very map passed in and the very map returned.
        assertSame(row, events.get(0).getInput());
        assertSame(proba, events.get(0).getOutput());
        assertTrue(events.get(0).getDuration().compareTo(Duration.ZERO) > 0);
        // The list input is reported as a map equal to the keyed row, so events carry inputs by
        // feature name.
        assertEquals(row, events.get(1).getInput());
        assertEquals(proba, events.get(1).getOutput());
    }
}

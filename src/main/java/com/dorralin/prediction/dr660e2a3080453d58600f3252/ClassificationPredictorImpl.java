/*
 * Wraps a MulticlassPredictor for classification. Each score call turns a name-keyed map or an
 * ordered list into a Row with extractFeatures from PredictorBase, times the predictor call with
 * nanoTime, and publishes a ScoreEventInfo through scoreEvent. Explanation scoring looks up
 * scoreClassificationWithExplanations on the predictor by reflection, so it only works for
 * predictors that declare that method. Class labels are also read by reflection, from a
 * classLabels field on the predictor, on first request and then cached.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

public class ClassificationPredictorImpl
        extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo>
        implements IClassificationPredictor, Serializable {

    /**
     * Must match the name of a method on the predictor class that takes (Row, ExplanationParams),
     * as DRModel declares.
     */
    private static final String EXPLANATIONS_METHOD = "scoreClassificationWithExplanations";
    private String[] classLabels;

    protected ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }

    @Override
    public Map<String, Double> score(Map<String, ?> row) {
        try {
            long start = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            // Unlike the list overload, this one builds and sends the event even when scoreEvent
            // has no subscribers.
            sendScoreInfo(new ScoreEventInfo(this, row, proba, duration));
            return proba;
        } catch (IllegalArgumentException exception) {
            // Input errors raised by extraction or scoring stay IllegalArgumentException. Every
            // other failure is rethrown as UnsupportedOperationException with the cause kept.
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Map<String, Double> score(Iterable<?> row) {
        try {
            long start = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            // The event is built only when someone has subscribed, which saves a per-call
            // extractFeaturesMap that would otherwise rebuild a name-to-value map.
            if (!scoreEvent.getSubscribers().isEmpty()) {
                // extractFeaturesMap pairs the list values with feature names in order, so
                // subscribers get a name-keyed input just as the map overload gives them.
                sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), proba, duration));
            }

            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row) {
        return scoreWithExplanations(row, null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row) {
        // Positional values are first turned into a name-keyed map, so both input forms share one
        // explanation path.
        return scoreWithExplanations(extractFeaturesMap(row), null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(
            Map<String, ?> row, ExplanationParams predictionExplanationParams) {
        // A null argument means the defaults from PredictorBase.getDefaultParams are used.
        if (predictionExplanationParams == null) {
            predictionExplanationParams = getDefaultPredictionExplanationParams();
        }
        long start = System.nanoTime();
        // Extraction runs outside the try, so its IllegalArgumentException reaches the caller
        // unwrapped. The timer was already started above, so the reported duration includes
        // extraction.
        Row features = extractFeatures(row);
        try {
            Method predictorMethod = getPredictorMethod(EXPLANATIONS_METHOD, Row.class, ExplanationParams.class);
            Score<Map<String, Double>> score =
                    (Score<Map<String, Double>>) predictorMethod.invoke(predictor, features, predictionExplanationParams);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            if (!scoreEvent.getSubscribers().isEmpty()) {
                sendScoreInfo(new ScoreEventInfo(this, row, score.getScore(), duration));
            }
            return score;
        } catch (UnsupportedOperationException e) {
            throw new UnsupportedOperationException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(
            Iterable<?> row, ExplanationParams predictionExplanationParams) {
        return scoreWithExplanations(extractFeaturesMap(row), predictionExplanationParams);
    }

    @Override
    public String[] getClassLabels() {
        // The first call does the reflective lookup. The second null check inside the lock stops
        // callers that raced past the first check from each repeating the lookup.
        if (null == classLabels) {
            synchronized (this) {
                if (null == classLabels) {
                    classLabels = retrieveClassLabels();
                }
            }
        }
        return classLabels;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public Class<?> getPredictorClass() {
        return IClassificationPredictor.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return super.getDefaultParams();
    }

    @Override
    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    private String[] retrieveClassLabels() {
        try {
            // When getField returns null the predictor has no classLabels field, and labels are
            // reported as unavailable. setAccessible lets a private field, such as DRModel's, be
            // read.
            Field classLabelsField = getField(predictor.getClass(), "classLabels");
            if (classLabelsField == null) {
                throw new UnsupportedOperationException("Class labels not available.");
            }
            classLabelsField.setAccessible(true);
            return (String[]) classLabelsField.get(predictor);
        } catch (IllegalAccessException illegalAccessError) {
            throw new UnsupportedOperationException("Class labels not available.");
        }
    }

    @Override
    public Event<ClassificationScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Event payload carrying the input map, the class probabilities and the elapsed time. The
     * getters cast the base class's fields back to their map types.
     */
    private static class ScoreEventInfo extends ScoreEventInfoBase<Map<String, ?>, Map<String, Double>>
            implements ClassificationScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Map<String, Double> output, Duration duration) {
            super(sender, input, output, duration);
        }

        @Override
        public Map<String, ?> getInput() {
            return (Map<String, ?>) input;
        }

        @Override
        public Map<String, Double> getOutput() {
            return (Map<String, Double>) output;
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public IPredictorInfo getSender() {
            return sender;
        }
    }
}

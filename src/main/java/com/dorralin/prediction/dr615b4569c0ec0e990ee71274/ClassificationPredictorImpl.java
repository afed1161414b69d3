/*
 * Wraps a multiclass predictor so that rows, given as maps or iterables, are scored into maps from
 * class to probability. Each scoring call times feature extraction plus prediction and reports the
 * input, output and duration through the score event held by the base class. Scoring with
 * explanations calls a predictor method found by name through reflection. Class labels are read
 * reflectively from the predictor's classLabels field and cached on the first request.
 */
package com.dorralin.prediction.dr615b4569c0ec0e990ee71274;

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
import java.util.LinkedHashMap;
import java.util.Map;

class ClassificationPredictorImpl extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo>
        implements IClassificationPredictor, Serializable {
    /**
     * Name of the predictor method looked up by reflection. It must accept a Row and an
     * ExplanationParams.
     */
    private static final String EXPLANATIONS_METHOD = "scoreClassificationWithExplanations"; //$NON-NLS-1$
    /**
     * Null until getClassLabels first fills it.
     */
    private String[] classLabels;

    ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }

    @Override
    public Map<String, Double> score(Map<String, ?> row) {
        try {
            // The duration covers feature extraction and prediction but not the event dispatch.
            long start= System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            // This overload sends the event even when there are no subscribers, and passes the
            // caller's own map as the input.
            sendScoreInfo(new ScoreEventInfo(this, row, proba,duration));

            return proba;
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException is rethrown as a new one that keeps the original as its
            // cause. Any other exception becomes an UnsupportedOperationException.
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Map<String, Double> score(Iterable<?> row) {
        //TODO: remove duplication with score(Map<String, ?> row
        try {
            long start= System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration=Duration.ofNanos((System.nanoTime() - start));

            // The feature map is built only when someone subscribes, so calls nobody observes skip
            // that conversion.
            if (!scoreEvent.getSubscribers().isEmpty())
                sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), proba,duration));

            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row) {
        return scoreWithExplanations(row, (ExplanationParams) null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row) {
        // The iterable is first converted to a feature map, which the delegate then extracts again
        // as a Row.
        return scoreWithExplanations(extractFeaturesMap(row), (ExplanationParams) null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row,
            ExplanationParams predictionExplanationParams) {
        // A null parameter object means the base class defaults are used.
        if (predictionExplanationParams == null)
            predictionExplanationParams = getDefaultPredictionExplanationParams();
        Score<Map<String, Double>> score;
        long start= System.nanoTime();
        // Extraction runs outside the try, so its exceptions reach the caller unwrapped.
        Row features = extractFeatures(row);
        try {
            // Method.invoke wraps exceptions from the invoked method in InvocationTargetException,
            // so they become RuntimeException. Only an UnsupportedOperationException thrown
            // directly in this block is rewrapped as UnsupportedOperationException.
            Method predictorMethod = getPredictorMethod(EXPLANATIONS_METHOD, Row.class, ExplanationParams.class);
            score = ((Score<Map<String, Double>>) predictorMethod.invoke(predictor, features,
                    predictionExplanationParams));
            Duration duration=Duration.ofNanos((System.nanoTime() - start));
            // The event carries only the probability map, not the explanations.
            if (!scoreEvent.getSubscribers().isEmpty())
                sendScoreInfo(new ScoreEventInfo(this, row, score.getScore(),duration));
        } catch (UnsupportedOperationException e)
        {
            throw new UnsupportedOperationException(e);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return score;
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row,
            ExplanationParams predictionExplanationParams) {
        return scoreWithExplanations(extractFeaturesMap(row), predictionExplanationParams);
    }

    @Override
    public String[] getClassLabels() {
        // The labels are retrieved once under the instance lock. Later calls return the cached
        // array itself, not a copy.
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
    public LinkedHashMap<String, Class> getFeatures() {
        return features;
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
            // A null field means the predictor type exposes no labels. That case and an access
            // failure both end in the same UnsupportedOperationException, and the access failure
            // drops its cause.
            Field classLabelsField = getField(predictor.getClass(), "classLabels"); //$NON-NLS-1$

            if (classLabelsField == null) {
                throw new UnsupportedOperationException("Class labels not available."); //$NON-NLS-1$
            }

            classLabelsField.setAccessible(true);
            final String[] ret = (String[]) classLabelsField.get(predictor);
            return ret;
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException("Class labels not available."); //$NON-NLS-1$
        }
    }

    @Override
    public Event<ClassificationScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Event record for one scoring call. Its getters return the values stored by the base
     * constructor.
     */
    private class ScoreEventInfo extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo>.ScoreEventInfoBase<Map<String, ?>,Map<String, Double>> implements ClassificationScoreEventInfo
    {
        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Map<String, Double> output,Duration duration) {
            super(sender, input, output,duration);
        }
        @Override
        public Map<String, ?> getInput() {
            return input;
        }
        @Override
        public Map<String, Double> getOutput() {
            return output;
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

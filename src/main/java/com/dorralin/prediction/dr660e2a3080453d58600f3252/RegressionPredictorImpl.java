/*
 * Scores single rows with a regression Predictor and reports each result to subscribed handlers.
 * Rows given as maps or iterables are turned into a Row by the inherited feature extractor,
 * scored, timed with System.nanoTime, and wrapped with the input in a ScoreEventInfo sent through
 * the shared scoreEvent. Explanation requests call scoreRegressionWithExplanations on the wrapped
 * predictor by reflection, filling in default parameters when none are given.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.RegressionScoreEventInfo;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

public class RegressionPredictorImpl extends PredictorBase<Predictor, RegressionScoreEventInfo> 
											implements IRegressionPredictor, Serializable
{
	private static final String EXPLANATIONS_METHOD = "scoreRegressionWithExplanations";
	
	protected RegressionPredictorImpl(Predictor predictor) {
		super(predictor);
	}

	@Override
	public double score(Map<String, ?> row) {
		// An IllegalArgumentException from extraction or scoring is rewrapped with its cause; any
		// other exception becomes an UnsupportedOperationException without one.
		try {
			long start = System.nanoTime();
			Row rowToScore = extractFeatures(row);
			double score = predictor.score(rowToScore);
			Duration duration = Duration.ofNanos(System.nanoTime() - start);
			// Sent whether or not anyone is subscribed; with no subscribers notify loops over an
			// empty set and does nothing, and the event carries the caller's own map.
			sendScoreInfo(new ScoreEventInfo(this, row, score, duration));
			return score;
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(e);
		} catch (Exception e) {
			throw new UnsupportedOperationException("Scoring is unsuccessful");
		}
	}

	@Override
	public double score(Iterable<?> row) {
		try {
			long start = System.nanoTime();
			Row rowToScore = extractFeatures(row);
			double score = predictor.score(rowToScore);
			Duration duration = Duration.ofNanos(System.nanoTime() - start);
			// The event needs a map of the input, so building it with extractFeaturesMap is
			// skipped when no handler is subscribed.
			if (!scoreEvent.getSubscribers().isEmpty()) {
				sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), score, duration));
			}
			return score;
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(e);
		} catch (Exception e) {
			throw new UnsupportedOperationException("Scoring failed");
		}
	}

	@Override
	public Score<Double> scoreWithExplanations(Map<String, ?> row) {
		return scoreWithExplanations(row, null);
	}

	@Override
	public Score<Double> scoreWithExplanations(Iterable<?> row) {
		// The iterable is first turned into a name-keyed map so the map overload can extract
		// features from it and report that map as the event input.
		return scoreWithExplanations(extractFeaturesMap(row), null);
	}
	
	@Override
	public Score<Double> scoreWithExplanations(Map<String, ?> row, 
						ExplanationParams predictionExplanationParams) {

		// Default parameters are fetched before the try block, so when explanations are
		// unavailable their UnsupportedOperationException reaches the caller unwrapped.
		if(predictionExplanationParams == null) {
			predictionExplanationParams = getDefaultPredictionExplanationParams();
		}

		long start = System.nanoTime();
		Row features = extractFeatures(row);

		try
		{
			// Throws UnsupportedOperationException when the predictor has no such method; the
			// catch below wraps it in another UnsupportedOperationException, while failures inside
			// the invoked method arrive as InvocationTargetException and become RuntimeException.
			Method method = getPredictorMethod(EXPLANATIONS_METHOD, 
					Row.class, ExplanationParams.class);
			@SuppressWarnings("unchecked")
			Score<Double> score = (Score<Double>)method.invoke(this.predictor,
					features, predictionExplanationParams);
			
			Duration duration = Duration.ofNanos(System.nanoTime() - start);
			if (!scoreEvent.getSubscribers().isEmpty()) {
				sendScoreInfo(new ScoreEventInfo(this, row, 
						score.getScore(), duration));
			}
			return score;
		}
		catch (UnsupportedOperationException e) {
			throw new UnsupportedOperationException(e);
		}
		
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public Score<Double> scoreWithExplanations(Iterable<?> row, 
			ExplanationParams predictionExplanationParams) {
		return scoreWithExplanations(extractFeaturesMap(row),
                predictionExplanationParams);
	}
	
	@Override
	public String getModelId() {
		return modelId;
	}
	
	@Override
	public Class<?> getPredictorClass() {
		return IRegressionPredictor.class;
	}
	
	@Override
	public ExplanationParams getDefaultPredictionExplanationParams(){
		return super.getDefaultParams();
	}
	
	@Override
	public Map<String, String> getModelInfo() {
		return modelInfo;
	}
	
	@Override
	public Event<RegressionScoreEventInfo> getScoreEvent() {
		return scoreEvent;
	}
	
	private static class ScoreEventInfo 
						extends PredictorBase.ScoreEventInfoBase<Map<String, ?>, Double> 
						implements RegressionScoreEventInfo {
	
		ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Double output, Duration duration) {
			super(sender, input, output, duration);
		}

		@Override
		public Map<String, ?> getInput() {
			return input;
		}
	
		@Override
		public Double getOutput() {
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

/*
 * Scores batches of time-series rows and reports each batch to subscribers. The three convenience
 * overloads only build a TimeSeriesOptions, for no forecast point, one forecast point or a date
 * range, and pass it to the options overload, which converts the maps to Rows, calls the wrapped
 * predictor's batch score, times the call and sends one event. The remaining getters expose
 * settings parsed by TimeSeriesBase and so return null for keys missing from the model info.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.TimeSeriesScore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeSeriesRegressionPredictorImpl 
						extends TimeSeriesBase 
						implements ITimeSeriesRegressionPredictor
{
	protected TimeSeriesRegressionPredictorImpl(TimeSeriesPredictor predictor) {
		super(predictor);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows) {
		// The builder receives no forecast point here, unlike the overload below.
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest();
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint) {
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest(forecastPoint);
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate) {
		TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(startDate, endDate);
		return score(rows, options);
	}

	@Override
	public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows,
											   TimeSeriesOptions options) {

		long start = System.nanoTime();
		// The predictor receives the Row list from extractRows, whose order matches the input
		// maps, together with the options unchanged.
		List<TimeSeriesScore<Double>> score = ((TimeSeriesPredictor)predictor).score(extractRows(rows), options);
		Duration duration = Duration.ofNanos(System.nanoTime() - start);

		// Unlike regression scoring, one event is built for every batch even with no subscribers;
		// it carries the caller's map list and the options used.
		sendScoreInfo(new ScoreEventInfo(this, rows, score, options, duration));
		return score;
	}

	@Override
	public String getSeriesIdColumnName() {
		return seriesIdColumnName;
	}

	@Override
	public String getDateColumnName() {
		return dateColumnName;
	}

	@Override
	public Map.Entry<Integer, String> getTimeStep() {
		return timeStep;
	}

	@Override
	public Map.Entry<Integer, Integer> getFeatureDerivationWindow() {
		// Returns absolute bounds smallest first, as parsed by getPositiveWindow.
		return fdw;
	}

	@Override
	public Map.Entry<Integer, Integer> getForecastWindow() {
		return fw;
	}

	@Override
	public String getDateFormat() {
		return dateFormat;
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public Class<?> getPredictorClass() {
		return ITimeSeriesRegressionPredictor.class;
	}

	@Override
	public ExplanationParams getDefaultPredictionExplanationParams() {
		return super.getDefaultParams();
	}

	@Override
	public Map<String, String> getModelInfo() {
		return modelInfo;
	}

	@Override
	public Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent() {
		return scoreEvent;
	}

	private static class ScoreEventInfo 
						extends PredictorBase.EventInfoBase
						implements TimeSeriesRegressionScoreEventInfo {
		/**
		 * These hold the same list and options objects the scoring call used, not copies, so
		 * handlers see any later change to them.
		 */
		private final ArrayList<Map<String, ?>> inputs;
		private final List<TimeSeriesScore<Double>> outputs;
		private final TimeSeriesOptions options;
		private final Duration duration;

		ScoreEventInfo(IPredictorInfo sender, ArrayList<Map<String, ?>> inputs, List<TimeSeriesScore<Double>> outputs, 
				TimeSeriesOptions options, Duration duration) {
			super(sender);
			this.inputs = inputs;
			this.outputs = outputs;
			this.options = options;
			this.duration = duration;
		}

		@Override
		public ArrayList<Map<String, ?>> getInput() {
			return inputs;
		}
	
		@Override
		public List<TimeSeriesScore<Double>> getOutput() {
			return outputs;
		}

		@Override
		public TimeSeriesOptions getInferenceOptions() {
			return options;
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

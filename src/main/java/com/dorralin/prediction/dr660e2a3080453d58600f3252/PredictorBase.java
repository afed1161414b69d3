package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.EventHandler;
import com.dorralin.prediction.EventInfo;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.Row;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shared base for the generated predictors: wraps a Predictor, reads its metadata map and owns the
 * score event that subclasses fire after each scoring call.
 */
abstract class PredictorBase<PredictorT extends Predictor, 
		ScoreEventT extends EventInfo> implements Serializable
{
	private static final String EXPLANATION_UTIL_CLASS_NAME = "com.dorralin.prediction.ExplanationUtil";
	
	PredictorT predictor;
	protected Map<String, String> modelInfo;
	protected String modelId;
	protected String targetName;
	
	protected final GenericEvent<ScoreEventT> scoreEvent;
	
	private final FeatureExtractor featureExtractor;

	/**
	 * Order matters: modelInfo is read here, and subclass field initializers that use it run only
	 * after this constructor returns.
	 */
	protected PredictorBase(PredictorT predictor)
	{
		this.predictor = predictor;
		
		featureExtractor = new FeatureExtractor(predictor.get_double_predictors(),
				predictor.get_string_predictors());
		
		modelInfo = initializeModelInfo(predictor);
		
		if (modelInfo != null && modelInfo.containsKey("Model-ID"))
		{
			modelId = modelInfo.get("Model-ID");
		}
		else
		{
			// Fall back to the last package segment, without its two-letter prefix
			String[] directories = predictor.getClass().getPackage().getName().split("[.]");
			modelId = directories[directories.length-1].substring(2);
		}

		
		// Stays null when the metadata is missing or has no "Target-Name" entry.
		targetName = null;
		if(modelInfo != null && modelInfo.containsKey("Target-Name"))
		{
			targetName = modelInfo.get("Target-Name");
		}

		scoreEvent = new GenericEvent<>();
	}
	
	protected Row extractFeatures(Map<String, ?> row) {
		return featureExtractor.extractFeatures(row);
	}
	
	protected Row extractFeatures(Iterable<?> row) {
		return featureExtractor.extractFeatures(row);
	}
	
	protected Map<String, ?> extractFeaturesMap(Iterable<?> row) {
		return featureExtractor.extractFeaturesMap(row);
	}
	
	/**
	 * Searches the class and then each superclass in turn, because getDeclaredField only sees
	 * fields declared on one class. Returns null once Object has been checked without a match.
	 */
	protected Field getField(Class<?> clazz, String fieldName)
	{
		try
		{
			   return clazz.getDeclaredField(fieldName);
		} 
		catch (NoSuchFieldException e)
		{
			Class<?> superClass = clazz.getSuperclass();
		   if (superClass == null)
		   {
		       return null;
		   }
		   else
		   {
			   return getField(superClass, fieldName);
		   }
		}
	}

	
	/**
	 * getModelInfo is not part of Predictor, so it is looked up by reflection. Any failure,
	 * including a missing method, gives null, and callers must allow for that.
	 */
	protected Map<String, String> initializeModelInfo(PredictorT predictor)
	{
		Map<String, String> modelInfo;
		try 
		{ 
			@SuppressWarnings("unchecked")
			Map<String, String> result = (Map<String, String>)predictor.getClass().getMethod("getModelInfo").invoke(predictor);
			modelInfo = result;
		}
		catch (Exception e)
		{
			modelInfo = null;
		}
		return modelInfo;	
	}

	/**
	 * Only public methods are found. A missing method is reported as an explanation failure,
	 * because this lookup serves the explanation path.
	 */
	protected Method getPredictorMethod(String methodName, Class<?> ...types)
	{
		try
		{
			Class<?> predictorClass = predictor.getClass();
			return predictorClass.getMethod(methodName, types);
		}
		catch (NoSuchMethodException e)
		{
			throw new UnsupportedOperationException("Prediction explanations are not supported by this model.");
		}
	}
	
	/**
	 * Handlers run in turn on the calling thread, so a slow or throwing handler delays or aborts
	 * the scoring call that sent the event.
	 */
	protected void sendScoreInfo(ScoreEventT eventInfo)
	{
		scoreEvent.notify(eventInfo);
	}

	public LinkedHashMap<String, Class> getFeatures() {
		return featureExtractor.getFeatures();
	}

	/**
	 * Exposes the ability for a client to subscribe to score events
	 * in order to receive information about a scored row, but without
	 * affecting the score. For example,
	 * <ul>
	 * <li>logging</li>
	 * <li>auditing</li>
	 * <li>drift tracking</li>
	 * </ul>
	 *
	 */
	protected static class GenericEvent<T extends EventInfo>
						implements Event<T>, Serializable
	{
		/**
		 * The HashSet drops duplicate subscriptions and does not guarantee call order. It is not
		 * synchronized, so subscribing while notify runs can throw
		 * ConcurrentModificationException.
		 */
		private final Set<EventHandler<T>> subscribers =
				new HashSet<>();
		
		GenericEvent() { }

		@Override
		public void subscribe(EventHandler<T> eventHandler) {
			subscribers.add(eventHandler);
		}

		@Override
		public boolean unsubscribe(EventHandler<T> eventHandler) {
			if (subscribers.contains(eventHandler)) {
				subscribers.remove(eventHandler);
				return true;
			}
			return false;
		}

		@Override
		public Set<EventHandler<T>> getSubscribers() {
			// Returns the live set rather than a copy. Callers use isEmpty() to skip building
			// event payloads when no one is listening.
			return subscribers;
		}
		
		void notify(T info) {
			for (EventHandler<T> eventHandler : subscribers) {
				eventHandler.handle(info);
			}
		}
	}

	protected static class EventInfoBase {
		protected final IPredictorInfo sender;
		
		EventInfoBase(IPredictorInfo sender) {
			this.sender = sender;
		}
	}

	/**
	 * Provides information about a single row that was scored. 
	 *
	 * @param <InputT> the exact type scored against model (Map, Iterable, etc.)
	 * @param <OutputT> the scored prediction(s) resulting from Input
	 */
	protected static class ScoreEventInfoBase<InputT, OutputT> extends EventInfoBase
	{
		/**
		 * A reference to the input that was scored.
		 * This should be a <em>read-only</em> reference. In particular
		 * if InputT is a collection, the recipient of this information
		 * should avoid casting to a mutable collection and should treat the
		 * input as <em>read-only</em>.
		 */
		protected final InputT input;
		/**
		 * A reference to the score produced for the given Input.
		 * This should be a <em>read-only</em> reference. 
		 * In particular if OutputT is a collection, the recipient of this 
		 * information should avoid casting to a mutable collection and should 
		 * treat the output as <em>read-only</em>.
		 */
		protected final OutputT output;
		/**
		 * The time necessary to map the input to its prescribed output.
		 */
		protected final Duration duration;
		
		ScoreEventInfoBase(IPredictorInfo sender, InputT input, OutputT output, Duration duration) {
			super(sender);
			this.input = input;
			this.output = output;
			this.duration = duration;
		}
	}

	/**
	 * Retrieve default explanations parameters to use when requesting prediction explanations from a model. 
	 * If the model doesn't support prediction explanations, UnsupportedOperationException is thrown.
	 * 
	 * @return explanation parameters as a {@link com.dorralin.prediction.ExplanationParams} object
	 */
	protected ExplanationParams getDefaultParams()
	{
        // ExplanationUtil is loaded by name, so explanations work only when that class is on the
        // classpath at runtime. If it is absent, the caller gets UnsupportedOperationException
        // instead of a link error.
        try {
            Class<?> explanationClass = Class.forName(EXPLANATION_UTIL_CLASS_NAME);
            String methodName = "getModelExplanationParams";
            return (ExplanationParams) explanationClass.getMethod(methodName, String.class).invoke(null, modelId);
        } catch (ClassNotFoundException | NoSuchMethodException | 
        			IllegalAccessException | InvocationTargetException e) {
        	throw new UnsupportedOperationException("Prediction explanations are not supported by this model.", e);
        }
	}
}

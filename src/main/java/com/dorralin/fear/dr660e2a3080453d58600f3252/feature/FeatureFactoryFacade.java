/*
 * A single entry point that forwards each request to one of two owned factories. One factory
 * builds FeatureInitialization objects, which set up features from a record; the other builds
 * FeatureTransform objects, which derive new features from named parents. Initialization methods
 * pass their arguments through unchanged. Transform methods unpack the parents array by fixed
 * position, so an array shorter than the method needs throws ArrayIndexOutOfBoundsException, and
 * extra entries are ignored. Both factories are created with each facade and are serialized along
 * with it.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization.FeatureInitializationFactory;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform.FeatureTransform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform.FeatureTransformFactory;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class FeatureFactoryFacade implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each facade creates its own pair of factories, and every method below delegates to one of
	 * them without adding any state of its own.
	 */
	private final FeatureInitializationFactory featureInitializationFactory = new FeatureInitializationFactory();
	private final FeatureTransformFactory featureTransformFactory = new FeatureTransformFactory();

	// Initialization

	public FeatureInitialization getMissingFeatureInitialization(final String name) {
		return featureInitializationFactory.getMissingFeatureInitialization(name);
	}

	/**
	 * name and idx are passed through unchanged. The numeric, string, date, percentage, currency
	 * and length variants all follow this shape, and the date and currency variants also forward a
	 * format string.
	 */
	public FeatureInitialization getNumericFeatureInitialization(final String name, final int idx) {
		return featureInitializationFactory.getNumericFeatureInitialization(name, idx);
	}

	public FeatureInitialization getStringFeatureInitialization(final String name, final int idx) {
		return featureInitializationFactory.getStringFeatureInitialization(name, idx);
	}

	public FeatureInitialization getDateFeatureInitialization(final String name, final int idx, final String format) {
		return featureInitializationFactory.getDateFeatureInitialization(name, idx, format);
	}

	public FeatureInitialization getPercentageFeatureInitialization(final String name, final int idx) {
		return featureInitializationFactory.getPercentageFeatureInitialization(name, idx);
	}

	public FeatureInitialization getCurrencyFeatureInitialization(final String name, final int idx, final String format) {
		return featureInitializationFactory.getCurrencyFeatureInitialization(name, idx, format);
	}

	public FeatureInitialization getLengthFeatureInitialization(final String name, final int idx) {
		return featureInitializationFactory.getLengthFeatureInitialization(name, idx);
	}

	public FeatureInitialization getNumericTargetInitialization(final String name) {
		return featureInitializationFactory.getNumericTargetInitialization(name);
	}

	public FeatureInitialization getSeriesIdInitialization(final String name) {
		return featureInitializationFactory.getSeriesIdInitialization(name);
	}

	public FeatureInitialization getWeightInitialization(final String name) {
		return featureInitializationFactory.getWeightInitialization(name);
	}

	/**
	 * The caller supplies both the Type and the function that builds the Feature from a record.
	 * The facade does no checking of its own that they agree.
	 */
	public FeatureInitialization getCustomInitialization(final String name, final Feature.Type type, final Function<BaseDataStructure, Feature> initialization) {
		return featureInitializationFactory.getCustomInitialization(name, type, initialization);
	}

	public FeatureInitialization getDateSpecialInitialization(final String name, final String format) {
		return featureInitializationFactory.getDateSpecialInitialization(name, format);
	}

	// Transformation

	public FeatureTransform getHourBasedTransform(final String name, final String[] parents, final String functionType) {
		// Only parents[0] is used, and the array must have at least one entry. The transforms down
		// to getUserTransform take a single parent in the same way.
		return featureTransformFactory.getHourBasedTransform(name, parents[0], functionType);
	}

	public FeatureTransform getStringToNumericTransform(final String name, final String[] parents, double missingValue) {
		return featureTransformFactory.getStringToNumericTransform(name, parents[0], missingValue);
	}

	public FeatureTransform getNumericToNumericTransform(final String name, final String[] parents) {
		return featureTransformFactory.getNumericToNumericTransform(name, parents[0]);
	}

	public FeatureTransform getStringToStringTransform(final String name, final String[] parents) {
		return featureTransformFactory.getStringToStringTransform(name, parents[0]);
	}

	public FeatureTransform getDoubleToStringTransform(final String name, final String[] parents) {
		return featureTransformFactory.getDoubleToStringTransform(name, parents[0]);
	}

	/**
	 * dateValueType and missing are forwarded unchanged. The string variant below takes the same
	 * pair.
	 */
	public FeatureTransform getDateToDoubleTransform(final String name, final String[] parents, char dateValueType, double missing) {
		return featureTransformFactory.getDateToDoubleTransform(name, parents[0], dateValueType, missing);
	}

	public FeatureTransform getDateToStringTransform(final String name, final String[] parents, char dateValueType, double missing) {
		return featureTransformFactory.getDateToStringTransform(name, parents[0], dateValueType, missing);
	}

	public FeatureTransform getStringToIntToStringTransform(final String name, final String[] parents) {
		return featureTransformFactory.getStringToIntToStringTransform(name, parents[0]);
	}

	public FeatureTransform getIntToStringTransform(final String name, final String[] parents) {
		return featureTransformFactory.getIntToStringTransform(name, parents[0]);
	}

	/**
	 * The only transform here that takes no parents array; the formula and the key-to-name map are
	 * forwarded as given.
	 */
	public FeatureTransform getUserTransform(final String name, final String formula, final Map<String, String> key2Name) {
		return featureTransformFactory.getUserTransform(name, formula, key2Name);
	}

	/**
	 * Uses parents[0] and parents[1], so the array needs at least two entries. The interaction,
	 * diff and date-duration transforms below do the same.
	 */
	public FeatureTransform getTextSimilarity(final String name, final String[] parents) {
		return featureTransformFactory.getTextSimilarity(name, parents[0], parents[1]);
	}

	public FeatureTransform getInteractionTransform(final String name, final String ruleName, final String[] parents) {
		return featureTransformFactory.getInteractionTransform(name, ruleName, parents[0], parents[1]);
	}

	public FeatureTransform getDiffTransform(final String name, final String[] parents) {
		return featureTransformFactory.getDiffTransform(name, parents[0], parents[1]);
	}

	public FeatureTransform getDateDurationTransform(final String name, final DRTimeUnit timeUnit, final String[] parents) {
		return featureTransformFactory.getDateDurationTransform(name, timeUnit, parents[0], parents[1]);
	}

	/**
	 * The two getCalendarTransform overloads differ only in maxNDays. The shorter overload leaves
	 * that value to the factory.
	 */
	public FeatureTransform getCalendarTransform(final String name, final FeatureTransformType transformType, final CalendarEvents calendar, final DRTimeUnit timeUnit, final int maxNDays) {
		return featureTransformFactory.getCalendarTransform(name, transformType, calendar, timeUnit, maxNDays);
	}

	public FeatureTransform getCalendarTransform(final String name, final FeatureTransformType transformType, final CalendarEvents calendar, final DRTimeUnit timeUnit) {
		return featureTransformFactory.getCalendarTransform(name, transformType, calendar, timeUnit);
	}

	/**
	 * Unlike the other transforms, this passes the whole parents array, so any number of parents
	 * reaches the factory.
	 */
	public FeatureTransform getCustomTransform(final String name, final Function<FeatureSource, Feature> transform, final String... parents) {
		return featureTransformFactory.getCustomTransform(name, transform, parents);
	}

	public FeatureTransform getInflatedValuesTransform(final String name, final String[] parents, final FeatureTransformType newType, final Set<Double> rulesList) {
		// Uses only parents[0]. newType and the set of values are forwarded unchanged.
		return featureTransformFactory.getInflatedValuesTransform(name, parents[0], newType, rulesList);
	}
}

/*
 * Holds one record's features in an array with a name-to-index lookup, plus an optional timestamp,
 * series id, weight and history-end time. Constructors either take a prebuilt names array and
 * index map, or derive both from the features' own names. reset builds a new source that holds
 * each feature's reset copy and shares every other field with the original.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FeatureSource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DateFeature timestamp;
	private final Feature seriesId;
	private final Feature weight;
	private final long history_end_timestamp;
	private final String[] featureNames;
	private final Map<String, Integer> featureNameToIndex;
	private final Feature[] features;

	public FeatureSource(final DateFeature timestamp, final Feature seriesId, final Feature weight,
	                     final long history_end_timestamp, final String[] featureNames,
	                     final Map<String, Integer> featureNameToIndex, final Feature[] features) {
		this.timestamp = timestamp;
		this.seriesId = seriesId;
		this.weight = weight;
		this.history_end_timestamp = history_end_timestamp;
		this.featureNames = featureNames;
		this.featureNameToIndex = featureNameToIndex;
		this.features = features;
	}

	public FeatureSource(final String[] featureNames, final Map<String, Integer> featureNameToIndex, final Feature[] features) {
		// No timestamp, series id or weight, and a history end of 0.
		this(null, null, null, 0L, featureNames, featureNameToIndex, features);
	}

	public FeatureSource(final DateFeature timestamp, final Feature seriesId, final Feature weight,
	                     final long history_end_timestamp, final Feature[] features) {
		// With duplicate feature names, the names array keeps every entry but the map keeps only
		// the last index. For example, features named {"x","x"} map "x" to 1.
		final Map<String, Integer> featureNameToIndex = new HashMap<>();
		final String[] featureNames = new String[features.length];
		for (int i = 0; i < features.length; i++) {
			featureNames[i] = features[i].getName();
			featureNameToIndex.put(features[i].getName(), i);
		}

		this.timestamp = timestamp;
		this.seriesId = seriesId;
		this.weight = weight;
		this.history_end_timestamp = history_end_timestamp;
		this.featureNames = featureNames;
		this.featureNameToIndex = featureNameToIndex;
		this.features = features;
	}

	public FeatureSource (final DateFeature timestamp, final Feature[] features) {
		this(timestamp, (Feature) null, (Feature) null, 0L, features);
	}

	public FeatureSource (final Feature[] features) {
		this((DateFeature) null, (Feature) null, (Feature) null, 0L, features);
	}

	public String[] getFeatureNames() {
		return featureNames;
	}

	public Feature get(final int idx) {
		return features[idx];
	}

	public Feature get(final String name) {
		// An unknown name makes the map lookup return null, and unboxing it throws
		// NullPointerException.
		return features[featureNameToIndex.get(name)];
	}

	public double getFirstDouble() {
		// Needs at least one feature; an empty array throws ArrayIndexOutOfBoundsException.
		return get(0).getDoubleValue();
	}

	public Feature getFirst() {
		return get(0);
	}

	@Override
	public String toString() {
		return String.valueOf(timestamp) + " " + Arrays.toString(features);
	}

	public DateFeature getTimestamp() {
		return this.timestamp;
	}

	public Feature getSeriesId() {
		return seriesId;
	}

	public Feature getWeight() {
		return weight;
	}

	public FeatureSource reset() {
		// Every feature must override reset, because the base Feature version throws. The names
		// array and index map are shared by reference with the new source.
		final Feature[] resettedFeatures = new Feature[features.length];
		for (int i = 0; i < features.length; i++) {
			resettedFeatures[i] = features[i].reset();
		}

		return new FeatureSource(timestamp, seriesId, weight, this.history_end_timestamp, featureNames, featureNameToIndex, resettedFeatures);
	}

	public long getHistoryEnd() {
		return history_end_timestamp;
	}
}

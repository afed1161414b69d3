/*
 * Records which column plays which role in a dataset: numeric and string features, target, series
 * id, timestamp, naive-prediction fields, scale, exposure and weight. getFeatureFillings turns
 * these roles into per-column setters that copy a Feature's value into a BaseDataStructure,
 * registering them in a fixed order. readParameters fills the numeric and string name arrays and
 * the naive map from a stream and leaves the other roles as they were. equals and hashCode cover
 * every role field and compare the arrays by content.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DataStructureMetaInfo implements Serializable {
	private static final long	serialVersionUID	= 1L;

	/**
	 * The position of a name in this array is the slot that its setter writes in the record's
	 * numeric list. Positions in stringFeatureNames map to the record's string array in the same
	 * way.
	 */
	public String[] doubleFeatureNames = null;
	public String[]	stringFeatureNames = null;
	public String	seriesIdName = null;
	public String   targetName = null;
	public String   timestampName = null;
	public String   exposureName = null;
	public boolean	isTargetNumeric = true;
	public Map<String, String> naiveFields = null; // feature name -> naive prediction key
	public String targetScaleFeature = null;
	public String weightName = null;

	@FunctionalInterface
	public interface FeatureToBaseDataStructureTuner extends Serializable {
		void setUpBaseDataStructure(Feature f, BaseDataStructure bsd);
	}
	
	/**
	 * Results are keyed by column name. A later role replaces an earlier setter for the same name
	 * but keeps that name's original place in the map's order. For example, if "price" is both
	 * numeric feature 0 and the target, only the target setter remains. The timestamp is the
	 * exception: it wraps whichever setter was already there.
	 */
	public Map<String, FeatureToBaseDataStructureTuner> getFeatureFillings() {
		Map<String, FeatureToBaseDataStructureTuner> result = new LinkedHashMap<>();

		if (doubleFeatureNames != null) {
			int index = 0;
			for (final String featureName : doubleFeatureNames) {
				// Each pass captures its own index. For names {"a","b"}, the setter for "b" writes
				// slot 1 of bsd.d.
				final int featureIndex = index; // new var for Java8 lambda
				result.put(featureName, (f, bsd) -> bsd.d.set(featureIndex, f.getDoubleValue()));
				index++;
			}
		}
		if (stringFeatureNames != null) {
			int index = 0;
			for (final String featureName : stringFeatureNames) {
				final int featureIndex = index; // new var for Java8 lambda
				result.put(featureName, (f, bsd) -> bsd.s[featureIndex] = f.getStringValue());
				index++;
			}
		}
		if (targetName != null) {
			// The lambda reads isTargetNumeric when the setter runs, not when it is built, so
			// changing the field afterwards changes how the target is stored.
			result.put(targetName, (f, bsd) -> bsd.target = this.isTargetNumeric ? f.getDoubleValue() : f.getStringValue());
		}
		if (seriesIdName != null) {
			result.put(seriesIdName, (f, bsd) -> bsd.seriesId = f.getStringValue());
		}
		if (naiveFields != null) {
			for (final String naiveField : naiveFields.keySet()) {
				// The record's naive map is created on first use. The value is stored under the
				// mapped prediction key, which is looked up from naiveFields each time the setter
				// runs, not under the column name.
				result.put(naiveField, (f, bsd) -> {
					if (bsd.naive_prediction == null) {
						bsd.naive_prediction = new HashMap<>();
					}
					bsd.naive_prediction.put(naiveFields.get(naiveField), f.getDoubleValue());
				});
			}
		}
		if (targetScaleFeature != null) {
			result.put(targetScaleFeature, (f, bsd) -> bsd.scale = f.getDoubleValue());
		}
		if (timestampName != null) {
			// Keep the filling already registered for the timestamp column so the
			//  new one can still apply it after setting the timestamp.
			final FeatureToBaseDataStructureTuner indexFilling = result.get(timestampName);
			result.put(timestampName, (f, bsd) -> {
				// The cast requires the timestamp column's feature to be a DateFeature; any other
				// type throws ClassCastException.
				bsd.timestamp = ((DateFeature) f).getMilliseconds();

				// Set up the index
				if (indexFilling != null) {
					indexFilling.setUpBaseDataStructure(f, bsd);
				}
			});
		}

		return result;
	}

	/**
	 * Reads three count-prefixed sections in a fixed order: numeric names, string names, then
	 * naive key/value string pairs. Each section replaces its field completely, and a zero count
	 * yields an empty array or map.
	 */
	public void readParameters(final DRDataInputStream dis) throws IOException {
		final int numericCount = dis.readInt();
		doubleFeatureNames = new String[numericCount];
		for (int i = 0; i < numericCount; i++) {
			doubleFeatureNames[i] = dis.readString();
		}

		final int stringCount = dis.readInt();
		stringFeatureNames = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			stringFeatureNames[i] = dis.readString();
		}

		final int naiveCount = dis.readInt();
		naiveFields = new HashMap<>();
		for (int i = 0; i < naiveCount; i++) {
			naiveFields.put(dis.readString(), dis.readString());
		}
	}

	/**
	 * A linear scan with exact string comparison. It needs doubleFeatureNames to have been set,
	 * for example by readParameters.
	 */
	public boolean isNumeric(final String name) {
		for (final String f: doubleFeatureNames) {
			if (f.equals(name)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DataStructureMetaInfo that = (DataStructureMetaInfo) o;
		return isTargetNumeric == that.isTargetNumeric &&
				Arrays.equals(doubleFeatureNames, that.doubleFeatureNames) &&
				Arrays.equals(stringFeatureNames, that.stringFeatureNames) &&
				Objects.equals(seriesIdName, that.seriesIdName) &&
				Objects.equals(targetName, that.targetName) &&
				Objects.equals(timestampName, that.timestampName) &&
				Objects.equals(exposureName, that.exposureName) &&
				Objects.equals(naiveFields, that.naiveFields) &&
				Objects.equals(targetScaleFeature, that.targetScaleFeature) &&
				Objects.equals(weightName, that.weightName);
	}

	@Override
	public int hashCode() {
		int result = Objects
				.hash(seriesIdName, targetName, timestampName, exposureName, isTargetNumeric, naiveFields, targetScaleFeature,
						weightName);
		// The arrays are folded in separately with Arrays.hashCode. Objects.hash would hash arrays
		// by identity, which would disagree with the Arrays.equals checks in equals.
		result = 31 * result + Arrays.hashCode(doubleFeatureNames);
		result = 31 * result + Arrays.hashCode(stringFeatureNames);
		return result;
	}

}

/*
 * Abstract base for a single named value in a record. Subclasses report their Type and missing
 * state, and override whichever of the double and string views they support, because both defaults
 * throw UnsupportedOperationException. reset also throws unless overridden, as DateFeature does.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import java.io.Serializable;

public abstract class Feature implements Serializable {

	private final String name;

	Feature(final String name) {
		this.name = name;
	}

	public double getDoubleValue() {
		throw new UnsupportedOperationException("Feature [" + name + "] doesn't support double value representation.");
	}

	public String getStringValue() {
		throw new UnsupportedOperationException("Feature [" + name + "] doesn't support String value representation.");
	}

	public abstract Type getValueType();

	public String getName() {
		return this.name;
	}

	public abstract Feature rename(String name);

	public abstract boolean isMissingValue();

	public enum Type {
		NUMERIC,
		STRING,
		DATE,
		CURRENCY,
		LENGTH,
		PERCENTAGE,
		MISSING
	}

	public Feature reset() {
		// The message names the feature's Type, not its name, so subclasses must return a type
		// without depending on reset.
		throw new UnsupportedOperationException(String.format("This type of the feature [%s] does not support the reset method.", getValueType()));
	}
}

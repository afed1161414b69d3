/*
 * Wraps a raw currency string and its format code as a feature whose numeric value is parsed on
 * first request and then cached. getDoubleValue picks one DataConversion routine by exact match on
 * the format string. The string, missing-value and toString views all go through getDoubleValue,
 * so an unknown format throws from any of them.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataConversion;

public class CurrencyFeature extends Feature {
	private final String original;
	private final String format;
	private double value;
	private boolean parsed;

	public CurrencyFeature(final String name, final String original, final String format) {
		super(name);
		this.original = original;
		this.format = format;
	}

	@Override
	public double getDoubleValue() {
		// The cache is set only after a conversion returns. If a conversion or an unknown format
		// throws, parsed stays false and every later call tries again.
		if (parsed) {
			return value;
		}

		// Matching is exact and case-sensitive. The plain "$" routine is the only one that is not
		// also handed the format string.
		if ("$".equals(format)) {
			value = DataConversion.convertCurrency(original);
		} else if ("$__".equals(format)) {
			value = DataConversion.convertCurrencyNoCents(original, format);
		} else if ("$__.".equals(format)) {
			value = DataConversion.convertCurrencyCentsPeriod(original, format);
		} else if ("$__,".equals(format)) {
			value = DataConversion.convertCurrencyCentsComma(original, format);
		} else {
			throw new UnsupportedOperationException("Unknown currency format=[" + format + "].");
		}

		parsed = true;
		return value;
	}

	@Override
	public String getStringValue() {
		return String.valueOf(getDoubleValue());
	}

	public String getOriginal() {
		return original;
	}

	@Override
	public Type getValueType() {
		return Type.CURRENCY;
	}

	@Override
	public Feature rename(final String name) {
		return new CurrencyFeature(name, original, format);
	}

	@Override
	public boolean isMissingValue() {
		// A value is missing only when the chosen conversion yields NaN. This call forces parsing,
		// so an unknown format throws here rather than counting as missing.
		return Double.isNaN(getDoubleValue());
	}

	@Override
	public String toString() {
		return "CURRENCY: " + getDoubleValue();
	}
}

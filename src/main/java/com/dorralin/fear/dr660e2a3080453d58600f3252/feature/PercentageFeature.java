/*
 * Wraps a percentage given as text, converting it once with DataConversion.convertPercentage and
 * caching both the double and its String.valueOf form. A NaN result marks it as missing.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataConversion;

public class PercentageFeature extends Feature {

    private final double value;
    private final String stringValue;
    private final String original;

    /**
     * The raw text is kept so that rename can rebuild from it. The converted number, not the
     * input, is what getStringValue returns.
     */
    public PercentageFeature(String name, String value) {
        super(name);
        this.original = value;
        this.value = DataConversion.convertPercentage(original);
        this.stringValue = String.valueOf(this.value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public Type getValueType() {
        return Type.PERCENTAGE;
    }

    @Override
    public Feature rename(String name) {
        // Rebuilds from the raw text, so the conversion runs again for the copy.
        return new PercentageFeature(name, original);
    }

    @Override
    public boolean isMissingValue() {
        return Double.isNaN(this.getDoubleValue());
    }

    @Override
    public String toString() {
        return "PERCENTAGE: " + this.getDoubleValue();
    }
}

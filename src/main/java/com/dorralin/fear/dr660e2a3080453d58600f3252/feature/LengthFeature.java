/*
 * Wraps a length given as text, converting it once to a double through
 * DataConversion.convertLength and keeping both the number and the raw text. All later reads
 * return the cached values.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataConversion;

public class LengthFeature extends Feature {

    private final double value;
    private final String stringValue;
    private final String original;

    /**
     * The raw text is kept so that rename can rebuild from it. The string value is the converted
     * double rendered with String.valueOf, not the input text.
     */
    public LengthFeature(String name, String value) {
        super(name);
        this.original = value;
        this.value = DataConversion.convertLength(value);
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

    public String getOriginal() {
        return this.original;
    }

    @Override
    public Type getValueType() {
        return Type.LENGTH;
    }

    @Override
    public Feature rename(String name) {
        // Builds the renamed copy from the original text, so the conversion runs again instead of
        // the number being copied.
        return new LengthFeature(name, original);
    }

    /**
     * A length counts as missing exactly when its converted value is NaN.
     */
    @Override
    public boolean isMissingValue() {
        return Double.isNaN(this.getDoubleValue());
    }

    @Override
    public String toString() {
        return "LENGTH: " + this.getDoubleValue();
    }
}

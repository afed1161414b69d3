/*
 * Holds one double under a name, and uses NaN as its missing-value marker.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

public class NumericFeature extends Feature {

    private final double value;

    public NumericFeature(String name, double value) {
        super(name);
        this.value = value;
    }

    @Override
    public Type getValueType() {
        return Type.NUMERIC;
    }

    @Override
    public Feature rename(String name) {
        return new NumericFeature(name, value);
    }

    /**
     * Missing only when the value is NaN. Zero or negative numbers count as present.
     */
    @Override
    public boolean isMissingValue() {
        return Double.isNaN(value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

    /**
     * Returns a new feature with the same name and NaN, which isMissingValue reports as missing.
     * The receiver is left unchanged.
     */
    @Override
    public Feature reset() {
        return new NumericFeature(this.getName(), Double.NaN);
    }

    @Override
    public String toString() {
        return "NUMERIC: " + this.getDoubleValue();
    }
}

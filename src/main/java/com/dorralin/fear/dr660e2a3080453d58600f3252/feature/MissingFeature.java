/*
 * Stands for a value that is absent: it always reports itself as missing, gives NaN as its number
 * and an empty string as its text.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

public class MissingFeature extends Feature {

    private static final long serialVersionUID = 1L;

    public MissingFeature(String name) {
        super(name);
    }

    @Override
    public Type getValueType() {
        return Type.MISSING;
    }

    @Override
    public Feature rename(String name) {
        return new MissingFeature(name);
    }

    @Override
    public double getDoubleValue() {
        // NaN matches the marker that the numeric-style features in this package test with
        // Double.isNaN.
        return Double.NaN;
    }

    @Override
    public String getStringValue() {
        return "";
    }

    @Override
    public boolean isMissingValue() {
        return true;
    }
}

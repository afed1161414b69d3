/*
 * Holds one text value under a name. A null or empty text counts as missing.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

public class StringFeature extends Feature {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringFeature(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public Type getValueType() {
        return Type.STRING;
    }

    @Override
    public Feature rename(String name) {
        return new StringFeature(name, value);
    }

    /**
     * Both null and "" count as missing, so a blank input cell and a reset feature look the same
     * to callers.
     */
    @Override
    public boolean isMissingValue() {
        return this.getStringValue() == null || this.getStringValue().isEmpty();
    }

    @Override
    public String getStringValue() {
        return value;
    }

    /**
     * Returns a copy with a null value, which isMissingValue then reports as missing. The receiver
     * is left unchanged.
     */
    @Override
    public Feature reset() {
        return new StringFeature(this.getName(), null);
    }

    @Override
    public String toString() {
        return "STRING: \"" + this.getStringValue() + "\" ";
    }
}

/*
 * Maps type-name strings onto five feature types.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

public enum FeatureType {
    STRING, INT, LONG, FLOAT, DOUBLE;

    /**
     * Matching is exact and case-sensitive; an unknown name throws IllegalArgumentException, and a
     * null name throws NullPointerException from the string switch.
     */
    public static FeatureType getEnum(String featureType) {
        FeatureType result;
        switch (featureType) {
            case "object":
                result = STRING;
                break;
            case "int32":
                result = INT;
                break;
            case "int64":
                result = LONG;
                break;
            case "float32":
                result = FLOAT;
                break;
            case "float64":
                result = DOUBLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown value of [" + featureType + "].");
        }
        return result;
    }

}

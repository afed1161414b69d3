package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.io.Serializable;

/**
 * Rescales a value into the range from 0 to 1 using a stored minimum and range, capping the top at
 * 1.
 */
public class MinMaxScaleCapper implements Serializable {
    private final double min;
    private final double range;

    MinMaxScaleCapper(double min, double range) {
        this.min = min;
        this.range = range;
    }

    public double transform(double value) {
        if (range == 0) {
            return 1; // we generate scaled constant 1 for all inputs if input data is a constant
        }
        double result = (value - min) / range;
        // Values below min still come out negative; only the upper end is capped.
        return Math.min(result, 1.0); // should not happen in theory but floating point errors may occur; do not output values greater than 1
    }
}

/*
 * Maps a raw score to a probability as the logistic of -(a * value + b); for example, a = -2, b =
 * 0 and value 0 give 0.5.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.io.Serializable;

public class SigmoidCalibration implements Serializable {
    private final double b;
    private final double a;

    public SigmoidCalibration(double a, double b) {
        this.a = a;
        this.b = b;
    }

    public double calibrate(double value) {
        return expit(-(a * value + b));
    }

    private double expit(double v) {
        return 1 / (1 + Math.exp(-v));
    }
}

/*
 * Averages every sigmoid calibrator's output for one score, treating NaN outputs as zero, and
 * returns the pair {1 - mean, mean} as two-class probabilities.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.io.Serializable;

public class UedaAnomalyCalibrationCVEstimator implements Serializable {
	SigmoidCalibration[] calibrators;
	
	public UedaAnomalyCalibrationCVEstimator(SigmoidCalibration[] calibrators) {
		this.calibrators = calibrators;
	}

	public double[] predictProba(double value) {
		double mean = 0.0;

		for (int i = 0; i < this.calibrators.length; i++) {
			double prediction = this.calibrators[i].calibrate(value);			
			prediction = Double.isNaN(prediction) ? 0.0 : prediction;			

			mean += prediction;
		}

		// With an empty calibrator array this is 0.0 / 0, so both returned entries are NaN.
		mean /= this.calibrators.length;

		return new double[] { 1.0 - mean, mean };
	}
}

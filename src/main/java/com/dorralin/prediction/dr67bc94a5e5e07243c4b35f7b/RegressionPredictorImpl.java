/*
 * Places the versioned regression predictor in this model's package and passes the wrapped
 * Predictor to the superclass unchanged.
 */
package com.dorralin.prediction.dr67bc94a5e5e07243c4b35f7b;

import com.dorralin.prediction.Predictor;

public class RegressionPredictorImpl extends com.dorralin.prediction.v1_4_26.RegressionPredictorImpl {
    /**
     * Protected, so only subclasses and same-package code can construct it.
     */
    protected RegressionPredictorImpl(Predictor predictor) {
        super(predictor);
    }
}

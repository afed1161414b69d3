/*
 * Both methods throw a RuntimeException naming the method, so any predict or readParameters call
 * on this estimator fails at once.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.io.Serializable;

/**
 * Serializable placeholder estimator; its methods are not meant to be called.
 *
 */
class RatingTableDummyEstimator extends BaseEstimator implements Serializable {

	@Override
	public double predict(BaseDataStructure in) throws Exception {
		throw new RuntimeException("The method [predict] does not have to be called for RatingTable");
	}
	
	/**
	 * Declares no checked exception, unlike the other readParameters overrides, and throws an
	 * unchecked one instead.
	 */
	@Override
	public void readParameters(DRDataInputStream dis) {
		throw new RuntimeException("The method [readParameters] does not have to be called for RatingTable");
	}
}

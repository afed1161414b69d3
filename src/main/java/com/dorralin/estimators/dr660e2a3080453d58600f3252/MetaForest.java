/*
 * Averages the outputs of estimators that are read one after another from the same stream. Each
 * entry's class is looked up by name, and the entry then reads its own parameters, so the stream
 * must hold name, parameters, name, parameters in order. predict and predict_margin each average
 * the matching call across all entries.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Estimator;

public class MetaForest extends BaseEstimator {

	private static final long serialVersionUID = 1L;
	private Estimator[] estimators;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(1L, dis);
		
		int numEstimators = dis.readInt();
		
		estimators = new Estimator[numEstimators];
		
		for (int i = 0; i < numEstimators; i++) {
			String estClassname = dis.readString();
			// Constants.getEstimatorClass maps the stored name to a class name, and that class
			// needs a no-argument constructor.
			Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
			estimators[i] = (Estimator)cls.getDeclaredConstructor().newInstance();
			((AbstractDRTask)estimators[i]).readParameters(dis);
		}
	}

	@Override
	public double predict(BaseDataStructure in) throws Exception {
		double score = 0.0;
		for(int i = 0; i < estimators.length; ++i) {
			score += estimators[i].predict(in);
		}
		// With zero estimators this is 0.0 / 0, which gives NaN.
		return score / estimators.length;
	}

	@Override
	public double predict_margin(BaseDataStructure in) throws Exception {
		double score = 0.0;
		for(int i = 0; i < estimators.length; ++i) {
			score += estimators[i].predict_margin(in);
		}
		return score / estimators.length;
	}

}

package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

/**
 * Predicts constants whatever the input: the mean target of a regression, the positive class
 * rate of a binary model, or the class rates of a multiclass model.
 *
 * Stream layout:
 * <pre>
 * long     serialVersionUID (1), then the BaseEstimator multiclass header (bool is_multiclass, and
 *          when set: bool fit_skipped, int class_count, int num_fit_classes, int missing_n,
 *          int[missing_n] missing class indexes); nothing more follows when fit_skipped is set
 * double[] values: int count, then count doubles; one value, or one rate per fitted class
 * </pre>
 * predict_multi returns the rates of the fitted classes only; LGBM, which reads this model, adds
 * the missing classes itself.
 */
public class DUMMY extends BaseEstimator {

	private static final long serialVersionUID = 1L;

	private double[] values;

	public DUMMY() {
	}

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		// fit_skipped is known only after this header read, so it must be checked here; when set,
		// values stays null.
		validatedSerialVersionUID(1l, dis);
		if (fit_skipped)
			return;

		values = VertexHelper.readDoubleArray(dis, -1);
	}

	@Override
	public double predict(BaseDataStructure in) throws Exception {
		// Only the first value is returned; for a multiclass model that is the rate of the first
		// fitted class.
		return values[0];
	}

	@Override
	public double[] predict_multi(BaseDataStructure in) throws Exception {
		// Returns a copy, so callers can change the result without altering the stored rates.
		return values.clone();
	}
}

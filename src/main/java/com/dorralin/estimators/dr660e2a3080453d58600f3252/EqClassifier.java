/*
 * Classifier whose prediction is an Expression read from the stream and evaluated on each row.
 * readParameters must run before predict.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

public class EqClassifier extends BaseEstimator {

  private static final long serialVersionUID = 1L;

  private Expression expression;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1, dis);
    // Expression.factory consumes the rest of this estimator's parameters from the stream.
    expression = Expression.factory(dis);
  }

  @Override
  public double predict(BaseDataStructure in) throws Exception {
    return expression.evaluate(in);
  }

}

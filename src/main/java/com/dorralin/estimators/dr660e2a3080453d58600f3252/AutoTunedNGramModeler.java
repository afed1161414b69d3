/*
 * Extends BaseModeler for an AutoTunedNGram estimator. Two extra flags, read after the base
 * parameters, can replace the numeric input with a dense vector sized to in.s, or turn transform
 * into a no-op.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

public class AutoTunedNGramModeler extends BaseModeler {
  private static final long serialVersionUID = 1L;

  private boolean useDummyEstimator;
  private boolean returnEmpty;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    // The version check and the base fields must come first, because the two flags follow them in
    // the stream.
    validatedSerialVersionUID(1, dis);
    super.readParameters(dis);
    useDummyEstimator = dis.readBoolean();
    returnEmpty = dis.readBoolean();
  }

  @Override
  public void initialize_input(BaseDataStructure in) {
    super.initialize_input(in);
    if (useDummyEstimator) {
      // The dense vector has one entry per element of in.s and replaces whatever d held after the
      // base column selection.
      in.d = new DenseDoubleArray(in.s.length);
    }
  }

  public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
    // When either flag is set, out is left exactly as the caller supplied it. Otherwise the
    // estimator must be an AutoTunedNGram for this cast to succeed.
    if (!returnEmpty && !useDummyEstimator) {
      ((AutoTunedNGram) estimator).transform(in, out);
    }
  }
}

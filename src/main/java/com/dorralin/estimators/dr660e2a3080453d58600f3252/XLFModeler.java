/*
 * Passes prediction calls through to the base modeler unless the stored empty_X flag is set, in
 * which case the output data is zeroed instead. The flag is read right after the superclass
 * parameters, so the stream must hold them in that order.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.function.Supplier;

public class XLFModeler extends BaseModeler {

  private static final long serialVersionUID = 1L;
  boolean empty_X;


  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    super.readParameters(dis);
    empty_X = dis.readBoolean();
  }

  @Override
  public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (empty_X)
      out.d.zero();
    else
      super.predict(in, out);
  }

  @Override
  public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (empty_X)
      out.d.zero();
    else
      super.predict_margin(in, out);
  }

  @Override
  public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> instantiateOutput) {
    // Each row gets a fresh output from the supplier and is scored by the single-row predict
    // above, so the empty_X rule still applies; checked exceptions are wrapped because the lambda
    // cannot throw them.
    return in.map(row -> {
      try {
        BaseDataStructure output = instantiateOutput.get();
        predict(row, output);
        return output;
      } catch (Exception e) {
        throw new RuntimeException("Scoring failed", e);
      }
    });
  }
}

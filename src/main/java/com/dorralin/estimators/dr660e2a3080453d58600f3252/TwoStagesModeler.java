/*
 * Scores a two-part model by multiplying the outputs of two nested modelers, or returns a fixed
 * small value when the stored flag says only zeros apply. readParameters must run before any
 * prediction; it fills onlyzeros and, when that flag is false, both stage modelers and the
 * boosting flag. predict multiplies the stage results on the response scale, while predict_margin
 * adds them on the margin scale. Both methods can move the result into out.predictions_to_boost
 * and leave 0 in the first output slot.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;

import java.lang.reflect.Constructor;

public class TwoStagesModeler extends BaseModeler {
  private static final long serialVersionUID = 1L;
  
  public Modeler stageoneModeler;
  public Modeler stagetwoModeler;
  private boolean predictions_to_boost;
  private boolean onlyzeros;

  public TwoStagesModeler() {
  }

  /*
   * Reads the zero-only flag; unless it is set, reads both stage modelers
   * followed by the boosting flag.
   */
  @Override
  public void readParameters(final DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1L, dis);

    this.onlyzeros = dis.readBoolean();

    // When the flag is set, nothing more is read, so both stage modelers stay null and every
    // prediction must take the onlyzeros branch first.
    if (this.onlyzeros) {
      return;
    }

    String estClassname = dis.readString();
    Constructor<?> constructor;
    Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
    constructor = cls.getDeclaredConstructor();
    stageoneModeler = (Modeler)constructor.newInstance();
    ((AbstractDRTask)stageoneModeler).readParameters(dis);
    
    estClassname = dis.readString();
    cls = Class.forName(Constants.getEstimatorClass(estClassname));
    constructor = cls.getDeclaredConstructor();
    stagetwoModeler = (Modeler)constructor.newInstance();
    ((AbstractDRTask)stagetwoModeler).readParameters(dis);
    
    predictions_to_boost = dis.readBoolean();
  }

  @Override
  public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (onlyzeros) {
      double prediction = 0.001;
      // The offset is applied as a log factor. Example: offset 0 and exposure 2 give 0.001 * 1 * 2
      // = 0.002.
      prediction *= StrictMath.exp(in.offset);
      prediction *= in.exposure;
      out.d.set(0, prediction);
      return;
    }

    stageoneModeler.predict(in, out);
    double prediction = out.d.get(0);
    
    // Stage two gets a copy with offset 0 and exposure 1, so its result carries no offset or
    // exposure of its own.
    BaseDataStructure stagetwoInput = new BaseDataStructure();
    stagetwoInput.copy(in);
    stagetwoInput.offset = 0;
    stagetwoInput.exposure = 1;
    
    stagetwoModeler.predict(stagetwoInput, out);
    // Each stage overwrites slot 0 of out, which is why stage one's value was saved first.
    // Example: 0.4 from stage one and 250 from stage two give 100.
    prediction *= out.d.get(0);

    if (predictions_to_boost) {
      out.d.set(0, 0.0);
      out.predictions_to_boost = prediction;
    } else {
      out.d.set(0, prediction);
    }
  }

  @Override
  public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (onlyzeros) {
      // This is the log of the 0.001 used by predict; offset and exposure are not added here.
      out.d.set(0, Math.log(0.001));
      return;
    }

    stageoneModeler.predict_margin(in, out);
    double prediction = out.d.get(0);
    
    // Unlike in predict, stage two receives the original input here, with its offset and exposure.
    stagetwoModeler.predict_margin(in, out);
    prediction += out.d.get(0);
    
    if (predictions_to_boost) {
      out.d.set(0, 0.0);
      out.predictions_to_boost = prediction;
    } else {
      out.d.set(0, prediction);
    }
  }
}

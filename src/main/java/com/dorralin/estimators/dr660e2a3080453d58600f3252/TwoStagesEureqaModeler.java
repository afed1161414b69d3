package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs an optional first-stage transform, a second-stage predictor, then adds offset and boosting
 * terms, applies the link and scales by exposure.
 */
public class TwoStagesEureqaModeler extends BaseModeler {

  /**
   * Link function.
   */
  private enum LinkFunction {
    IDENTITY, LOGIT, LOG
  }

  /**
   * Serializable function.
   */
  interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
  }
  
  private static final long serialVersionUID = 1L;

  private Modeler stageOneModeler;
  private int stageOneOutputColumns;
  private Modeler stageTwoModeler;
  private SerializableFunction<Double, Double> link;

  public TwoStagesEureqaModeler() {
  }

  /*
   * First stage (optional, skipped when the class name is empty):
   *      Class name (string)
   *      Serialized parameters
   *      int stageOneOutputColumns
   * Second stage:
   *      String for Java Estimator class
   *      Serialized parameters
   * Link function (string): "identity", "log", "logit"
   */
  @Override
  public void readParameters(final DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1L, dis);

    // read in the first stage
    String estClassname = dis.readString();
    // An empty class name means no first stage; stageOneModeler stays null and predict feeds the
    // raw input straight to stage two.
    if (!estClassname.isEmpty()) {
      Constructor<?> constructor;
      Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
      constructor = cls.getDeclaredConstructor();
      stageOneModeler = (Modeler)constructor.newInstance();
      ((AbstractDRTask)stageOneModeler).readParameters(dis);

      // Read only when a first stage exists, so the stream layout differs by one int between the
      // two cases.
      stageOneOutputColumns = dis.readInt();
    }

    // read in the second stage
    estClassname = dis.readString();
    Constructor<?> constructor;
    Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
    constructor = cls.getDeclaredConstructor();
    stageTwoModeler = (Modeler)constructor.newInstance();
    ((AbstractDRTask)stageTwoModeler).readParameters(dis);

    // read in the link function
    switch (LinkFunction.valueOf(dis.readString().toUpperCase(Locale.ROOT))) {
    case IDENTITY:
      link = d -> d;
      break;
    case LOGIT:
      // Logit link inverts through the logistic function, mapping the summed margin into 0..1.
      link = d -> VertexHelper.logistic(d);
      break;
    case LOG:
      // Log link inverts through exp, e.g. a margin of 0 gives 1.0 before exposure scaling.
      link = StrictMath::exp;
      break;
    }
  }
  
  /*
   * Pass the first stage's output to the second stage, and then apply the link function.
   */
  @Override
  public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
    // pass the data to the first stage
    BaseDataStructure stageTwoInput;
    if (stageOneModeler != null) {
      stageTwoInput = new BaseDataStructure();
      // Sized from the stored column count, so it must match what the first stage writes.
      stageTwoInput.d = new DenseDoubleArray(stageOneOutputColumns);
      stageOneModeler.transform(in, stageTwoInput);
    } else {
      stageTwoInput = in;
    }

    // pass the data to the second stage
    stageTwoModeler.predict(stageTwoInput, out);

    // process the second stage's output
    double prediction = out.d.get(0);

    // incorporating the earlier stages
    prediction += in.offset;
    // Offset and boost are added on the margin scale, before the link; moving them after the link
    // would change the result for any non-identity link.
    prediction += in.predictions_to_boost;
    prediction = link.apply(prediction);

    // scale by exposure
    prediction *= in.exposure;

    // write out the final output
    out.d.set(0, prediction);
  }

  /**
   * Copies time-series identifiers onto each output; checked exceptions are wrapped since the
   * mapping lambda cannot throw them.
   */
  @Override
  public IEnumerable<BaseDataStructure> predict(final IEnumerable<BaseDataStructure> inputs,
      Supplier<BaseDataStructure> initializeOutput) {
    return inputs.map(r -> {
      BaseDataStructure out = initializeOutput.get();
      try {
        predict(r, out);
        out.timestamp = r.timestamp;
        out.seriesId = r.seriesId;
        out.forecast_distance = r.forecast_distance;
        return out;
      } catch (Exception e) {
        throw new RuntimeException("Scoring failed", e);
      }
    });
  }
}

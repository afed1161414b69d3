/*
 * Extends the base modeler with boosting on prior predictions and a numeric link transform. Four
 * settings are read before the superclass parameters, so the stream must follow that order. When
 * prior predictions are present, each one is mapped into link space and added to the row's offset
 * before the superclass initializes input. With empty_X set, predict skips the estimator and emits
 * the offset or prior prediction, limited by the censoring bounds. The batch methods route on a
 * short code and copy row metadata onto each output.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.function.Supplier;

public class XLModeler extends BaseModeler {
  private static final long serialVersionUID = 1L;
  boolean empty_X;
  boolean has_predictions_to_boost;
  boolean link_transform;
  short link;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1L, dis);
    empty_X = dis.readBoolean();
    has_predictions_to_boost = dis.readBoolean();
    link_transform = dis.readBoolean();
    link = dis.readShort();

    super.readParameters(dis);

    // Boosting under link code 2, the log branch of transform_link, turns on clipOffset.
    if (has_predictions_to_boost && link == 2)
      clipOffset = true;
  }

  public double transform_link(double v) {
    if (link_transform) {
      switch (link) {
        // If link_transform is false, or the code is neither 1 nor 2, v is returned unchanged.
        case 1:
          // The clamp keeps the logit input strictly inside (0, 1); for example, v = 0 becomes
          // 1e-6.
          return VertexHelper.logit(Math.min(Math.max(v, 1e-6), (1 - 1e-6)));
        case 2:
          // The floor keeps the log finite: v = 0 maps to log(0.001), about -6.91.
          return Math.log(Math.max(v, 1e-3));
      }
    }
    return v;
  }

  public double inv_transform_link(double v) {
    // The inverse applies only when link_transform is false, which is the opposite condition from
    // transform_link. Code 1 uses the logistic function and code 2 uses exp.
    if (!(link_transform)) {
      switch (link) {
        case 1:
          return VertexHelper.logistic(v);
        case 2:
          return StrictMath.exp(v);
      }
    }
    return v;
  }

  @Override
  public void initialize_input(BaseDataStructure v) {
    if (has_predictions_to_boost) {
      // The offset is clipped first, then the prior prediction is added in link space, and
      // super.initialize_input runs last on the updated row.
      super.clip_offset(v);
      v.offset += transform_link(v.predictions_to_boost);
    }
    super.initialize_input(v);
  }

  @Override
  public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (empty_X) {
      in = this.prep_apply(in);
      this.initialize_input(in);
      if (!(link_transform))
        out.d.set(0, inv_transform_link(in.offset));
      else
        out.d.set(0, in.predictions_to_boost);

      // A NaN bound means there is no bound. rightCens caps the value from above and leftCens then
      // raises it from below, so if leftCens exceeds rightCens, leftCens wins.
      if (!(Double.isNaN(this.rightCens)))
        out.d.set(0, Math.min(this.rightCens, out.d.get(0)));
      if (!(Double.isNaN(this.leftCens)))
        out.d.set(0, Math.max(this.leftCens, out.d.get(0)));
    } else
      super.predict(in, out);
  }

  @Override
  public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
    in = this.prep_apply(in);

    double pred = 0;

    // The margin is the prior prediction in link space plus, when features exist, the estimator's
    // margin. With neither, it stays 0.
    if (has_predictions_to_boost)
      pred = transform_link(in.predictions_to_boost);

    if (!(empty_X)) {
      pred = (this.estimator.predict_margin(in) + pred);
    }

    // When predictionsToBoost is set, the margin is carried in out.predictions_to_boost and the
    // main output value is set to 0.
    if (predictionsToBoost) {
      out.d.set(0, 0.0);
      out.predictions_to_boost = pred;
    } else
      out.d.set(0, pred);
  }

  @Override
  public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> instantiateOutput) {
    return predict(in, instantiateOutput, "P");
  }

  @Override
  public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> instantiateOutput) {
    return predict(in, instantiateOutput, "PM");
  }

  @Override
  public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> instantiateOutput) {
    return predict(in, instantiateOutput, "T");
  }

  public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> instantiateOutput, String predictMethod) {
    return in.map(row -> {
      try {
        BaseDataStructure output = instantiateOutput.get();
        // An unrecognized code leaves the output as the supplier made it, but the row metadata
        // below is still copied onto it.
        if ("P".equals(predictMethod)) {
          predict(row, output);
        } else if ("PM".equals(predictMethod)) {
          predict_margin(row, output);
        } else if ("T".equals(predictMethod)) {
          transform(row, output);
        }
        // Copying timestamp, forecast distance and series id lets each output be matched back to
        // its input row.
        output.timestamp = row.timestamp;
        output.forecast_distance = row.forecast_distance;
        output.seriesId = row.seriesId;
        return output;
      } catch (Exception e) {
        throw new RuntimeException("Scoring failed", e);
      }
    });
  }
}

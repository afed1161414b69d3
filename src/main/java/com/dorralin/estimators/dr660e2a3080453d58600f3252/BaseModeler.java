/*
 * Adapts a BaseEstimator to row-level prediction, margin and transform calls. readParameters
 * builds the configuration and the estimator from a stream. Every predict path first copies each
 * row with prep_apply, then prepares it with initialize_input (add exposure to the offset, clip
 * the offset, project d onto useCols), then scores it. Results are bounded by the censoring
 * limits, by capTsPrediction on the batch regression path, or left raw for margins. They go either
 * into out.d or into out.predictions_to_boost, depending on predictionsToBoost. Batch variants map
 * these steps over an IEnumerable and copy the time-series keys back from the inputs.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.util.function.Supplier;

public class BaseModeler extends AbstractDRTask implements Modeler {
  private static final long serialVersionUID = 1L;

  /**
   * When set, log(exposure) is added to the offset before scoring.
   */
  protected boolean addExposure;
  protected BaseEstimator estimator;
  protected int scoresDims;
  /**
   * Symmetric bound applied to the offset when clipOffset is set.
   */
  protected float clipThreshold;
  protected boolean clipOffset;
  protected boolean predictionsToBoost;
  protected boolean classification;
  protected boolean clippedLogit;
  /**
   * Column indices that d is projected onto before scoring; an empty array means no projection.
   */
  protected int[] useCols;
  /**
   * Columns copied by transform when useCols is empty; an empty array makes transform a no-op.
   */
  protected int[] featureSelectionCols;
  protected double rightCens; //right (max) censoring
  protected double leftCens; //left (min) censoring

  /**
   * Reads all parameters of the task from an input stream.
   *
   * @param dis the stream to read from
   * @throws Exception if reading or instantiating the estimator fails
   */
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1, dis);
    addExposure = dis.readBoolean();
    clipOffset = dis.readBoolean();
    clipThreshold = dis.readFloat();
    // The -1 is passed through to VertexHelper.readIntArray unchanged.
    useCols = VertexHelper.readIntArray(dis, -1);
    leftCens = dis.readDouble();
    rightCens = dis.readDouble();
    predictionsToBoost = dis.readBoolean();
    featureSelectionCols = VertexHelper.readIntArray(dis, -1);
    scoresDims = dis.readInt();
    // A negative scoresDims means the stream carries no estimator: estimator stays null and
    // useCols is reset to empty, so only the offset steps of initialize_input apply.
    if (scoresDims >= 0) {
      classification = dis.readBoolean();
      clippedLogit = dis.readBoolean();
      String estClassname = dis.readString();

      Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
      estimator = (BaseEstimator) cls.getDeclaredConstructor().newInstance();
      estimator.readParameters(dis);
    } else {
      useCols = new int[0];
    }
  }

  protected void clip_offset(final BaseDataStructure in) {
    if (clipOffset) {
      // Example: with a threshold of 5, an offset of 7 becomes 5, -9 becomes -5, and 3 stays 3.
      in.offset = Math.max(Math.min(in.offset, clipThreshold), -clipThreshold);
    }
  }

  public void initialize_input(BaseDataStructure in) {
    if (addExposure) {
      // An exposure of 1 leaves the offset unchanged. An exposure of 0 makes it negative infinity,
      // and a negative exposure makes it NaN.
      in.offset = in.offset + Math.log(in.exposure);
    }
    clip_offset(in);
    // Example: useCols {3, 0} turns d into a two-entry vector holding the old d[3] then d[0]. The
    // sparse or dense kind of the original vector is kept.
    if (useCols.length > 0) {
      final DoubleArray selected_input;
      if (in.d instanceof SparseDoubleArray) {
        selected_input = new SparseDoubleArray(useCols.length);
      } else {
        selected_input = new DenseDoubleArray(useCols.length);
      }
      for (int i = 0; i < useCols.length; i++) {
        selected_input.set(i, in.d.get(useCols[i]));
      }
      in.d = selected_input;
    }
  }

  public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {
    // initialize_input reassigns offset and d, so it runs on this new object rather than the
    // caller's.
    BaseDataStructure copy = new BaseDataStructure();
    copy.copy(in);
    return copy;
  }

  private double capPrediction(double value) {
    // A NaN bound switches that side off. Example: leftCens 0 and rightCens 1 turn 1.3 into 1 and
    // -0.2 into 0.
    if (!Double.isNaN(rightCens)) {
      value = Math.min(rightCens, value);
    }
    if (!Double.isNaN(leftCens)) {
      value = Math.max(leftCens, value);
    }
    return value;
  }

  private double capTsPrediction(double value) {
    // The bound is the square root of the constant, about 4.24e152, and values are clamped to plus
    // or minus that.
    double bound = Math.sqrt(1.7976931348623156E305);
    value = Math.min(value, bound);
    value = Math.max(value, -bound);

    return value;
  }

  /**
   * Predicts a single row and writes the capped prediction into out.
   *
   * @param in the input row
   * @param out the row receiving the prediction
   * @throws Exception if the estimator fails
   */
  public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
    in = prep_apply(in);
    initialize_input(in);
    // In boost mode the single value goes to predictions_to_boost and out.d is not written.
    if (predictionsToBoost) {
      if (classification) {
        out.predictions_to_boost = capPrediction(estimator.predict_proba(in));
      } else {
        out.predictions_to_boost = capPrediction(estimator.predict(in));
      }
    } else {
      if (classification) {
        if (estimator.is_multiclass) {
          final double[] scores;
          // A multiclass estimator whose fit was skipped is scored through predict_fit_skipped
          // instead of predict_multi.
          if(estimator.fit_skipped) {
            scores = estimator.predict_fit_skipped(in);
          } else {
            scores = estimator.predict_multi(in);
          }
          // The number of scores written is set by the size of out.d, so the score array must have
          // at least that many entries.
          for (int i = 0; i < out.d.size(); i++) {
            out.d.set(i, capPrediction(scores[i]));
          }
        } else {
          // Binary classification writes only the positive-class probability into slot 0.
          out.d.set(0, capPrediction(estimator.predict_proba(in)));
        }
      } else {
        out.d.set(0, capPrediction(estimator.predict(in)));
      }
    }
  }

  /**
   * Computes the margin of a single row and writes it into out.
   *
   * @param in the input row
   * @param out the row receiving the margin
   * @throws Exception if the estimator fails
   */
  public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
    in = prep_apply(in);
    initialize_input(in);
    if (predictionsToBoost) {
      // Slot 0 is zeroed so that out.d does not keep a stale value while the margin goes to
      // predictions_to_boost.
      out.d.set(0, 0.0);
      out.predictions_to_boost = estimator.predict_margin(in);
    } else {
      if (estimator.is_multiclass) {
        // clippedLogit is passed through so the estimator decides how multiclass margins are
        // clipped; no censoring is applied to margins.
        final double[] scores = estimator.predict_margin_multi(in, clippedLogit);
        for (int i = 0; i < out.d.size(); i++) {
          out.d.set(i, scores[i]);
        }
      } else {
        out.d.set(0, estimator.predict_margin(in));
      }
    }
  }


  public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if(featureSelectionCols.length == 0) {
      return;
    }

    // Reads the raw, unprepared row. Example: with useCols empty and featureSelectionCols {4, 1},
    // out.d[0] gets in.d[4] and out.d[1] gets in.d[1].
    int[] selected_features = useCols.length > 0 ? useCols : featureSelectionCols;
    for (int i = 0; i < selected_features.length; i++) {
      out.d.set(i, in.d.get(selected_features[i]));
    }
  }

  public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception {
    in = in.map(r -> {
      try {
        r = prep_apply(r);
        initialize_input(r);
      } catch (Exception e) {
        throw new RuntimeException("Could not copy data.", e);
      }
      return r;
    });
    final IEnumerable<BaseDataStructure> results;
    if (predictionsToBoost) {
      IEnumerable<Double> output;
      if (classification) {
        output = estimator.predict_proba(in).map(this::capPrediction);
      } else {
        output = estimator.predict(in).map(this::capPrediction);
      }
      results = output.map(v -> {
        BaseDataStructure out = outputInitializer.get();
        out.predictions_to_boost = v;
        return out;
      });
    } else {
      if (classification) {
        if (estimator.is_multiclass) {
          IEnumerable<double[]> scores;
          if(estimator.fit_skipped) {
            scores = in.map(r -> estimator.predict_fit_skipped(r));
          } else {
            scores = estimator.predict_multi(in);
          }
          results = scores.map(score -> {
            BaseDataStructure out = outputInitializer.get();
            for (int i = 0; i < out.d.size(); i++) {
              out.d.set(i, capPrediction(score[i]));
            }
            return out;
          });
        } else {
          results = estimator.predict_proba(in).map(score -> {
            BaseDataStructure out = outputInitializer.get();
            out.d.set(0, capPrediction(score));
            return out;
          });
        }
      } else {
        // Batch regression values are clamped by capTsPrediction, not by the censoring bounds that
        // the single-row predict uses.
        results = estimator.predict(in).map( score -> {
          BaseDataStructure out = outputInitializer.get();
          score = capTsPrediction(score);
          out.d.set(0, score);
          return out;
        });
      }
    }
    // Each result is paired with its prepared input row to carry over the timestamp, forecast
    // distance and series id that the estimator output lacks.
    return results.zip(in, (res, inputRow) -> {
      res.timestamp = inputRow.timestamp;
      res.forecast_distance = inputRow.forecast_distance;
      res.seriesId = inputRow.seriesId;
      return res;
    });
  }

  public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception {
    // Each row gets a fresh output from the supplier and goes through the single-row
    // predict_margin; checked exceptions are wrapped as RuntimeException.
    return in.map(row -> {
      try {
        BaseDataStructure output = outputInitializer.get();
        predict_margin(row, output);
        return output;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, final Supplier<BaseDataStructure> outputInitializer) throws Exception {
    // Same per-row delegation as predict_margin, here to the single-row transform.
    return in.map(row -> {
      try {
        BaseDataStructure output = outputInitializer.get();
        transform(row, output);
        return output;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  public BaseEstimator getEstimator() {
    return this.estimator;
  }

}

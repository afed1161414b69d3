/*
 * Wraps an estimator with a chain of vectorizers that turn a raw row into a sparse feature vector
 * before scoring. readParameters must run first: it builds the estimator and the vectorizers from
 * the stream. predict and predict_margin then copy the input row, give the copy an empty sparse
 * vector of n_features entries, and let every vectorizer write into it. With no vectorizers, the
 * row goes to the estimator unchanged.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Estimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

public class AutoTunedNGram extends BaseEstimator {

  private static final long serialVersionUID = 1L;

  /**
   * All entries are instances of the one class whose name is read from the stream, so they differ
   * only in their parameters.
   */
  private Transformer[] vectorizers;
  private Estimator estimator;
  /**
   * Width of the sparse vector that the vectorizers fill, read from the stream.
   */
  private int n_features;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1, dis);
    n_features = dis.readInt();
    String estimatorClassname = dis.readString();
    // Fields must be read in stream order: the feature count, the estimator name, the estimator's
    // own parameters, then the vectorizer class name, their count and each vectorizer's
    // parameters.
    Class<?> cls = Class.forName(Constants.getEstimatorClass(estimatorClassname));
    estimator = (Estimator) cls.getDeclaredConstructor().newInstance();
    ((AbstractDRTask) estimator).readParameters(dis);

    String vectorizersClassname = dis.readString();
    cls = Class.forName(Constants.getTransformerClass(vectorizersClassname));
    vectorizers = new Transformer[dis.readInt()];
    for(int i = 0; i < vectorizers.length; i++) {
      vectorizers[i] = (Transformer) cls.getDeclaredConstructor().newInstance();
      ((AbstractDRTask) vectorizers[i]).readParameters(dis);
    }
  }

  /**
   * Each vectorizer reads from the original row and writes into the same output, so their features
   * accumulate in one vector.
   */
  protected void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
    if (vectorizers.length > 0) {
      for(int i = 0; i < vectorizers.length; i++) {
        vectorizers[i].transform(in, out);
      }
    }
  }

  public double predict_margin(BaseDataStructure in) throws Exception {
    if (vectorizers.length > 0) {
      // Working on a copy keeps the caller's row and its d untouched while d is replaced below.
      BaseDataStructure vectorized_in = new BaseDataStructure();
      vectorized_in.copy(in);
      vectorized_in.d = new SparseDoubleArray(n_features);
      transform(in, vectorized_in);
      return estimator.predict_margin(vectorized_in);
    } else {
      // Without vectorizers, the row must already be in the estimator's feature layout.
      return estimator.predict_margin(in);
    }
  }

  public double predict(BaseDataStructure in) throws Exception {
    if (vectorizers.length > 0) {
      BaseDataStructure vectorized_in = new BaseDataStructure();
      vectorized_in.copy(in);
      vectorized_in.d = new SparseDoubleArray(n_features);
      transform(in, vectorized_in);
      return estimator.predict(vectorized_in);
    } else {
      return estimator.predict(in);
    }
  }
}

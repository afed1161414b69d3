/*
 * Holds one decision tree as parallel per-node arrays read from a stream, and scores a feature row
 * by walking from node 0 until it reaches a leaf. A leaf is a node whose left and right children
 * are both -1, and a NaN or missing feature value follows the node's missing child.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

public class XGB_Tree extends AbstractDRTask {
  private static final long serialVersionUID = 1L;
  private int[] featureIndex;
  private float[] threshold;
  private float[] values;
  private int[] left;
  private int[] right;
  private int[] missing;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(1L, dis);
    // One length is read for all six arrays, so index c refers to the same node in each of them.
    int len = dis.readInt();
    featureIndex = VertexHelper.readIntArray(dis, len);
    threshold = VertexHelper.readFloatArray(dis, len);
    values = VertexHelper.readFloatArray(dis, len);
    left = VertexHelper.readIntArray(dis, len);
    right = VertexHelper.readIntArray(dis, len);
    missing = VertexHelper.readIntArray(dis, len);
  }

  public float score(DoubleArray x, float missing_value) throws Exception {
    int c = 0;
    float value = 0;

    // The walk takes at most one step per node, so a path that never reaches a leaf ends in the
    // exception below instead of looping forever.
    for (int i = 0; i < values.length; i++) {
      if (left[c] == -1 && right[c] == -1) {
        return values[c];
      }

      value = (float) x.get(featureIndex[c]);
      if (Float.isNaN(value) || value == missing_value) {
        c = missing[c];
        continue;
      }

      // A value equal to the threshold goes right; for example, with threshold 2.5, a value of 2.5
      // takes right[c].
      if (value < threshold[c]) {
        c = left[c];
      } else {
        c = right[c];
      } 
    }

    throw new Exception("No prediction made");
  }
}

/*
 * Holds one tree as parallel arrays indexed by node, with node 0 as the root, and walks from the
 * root to a leaf to score one row.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

public class LightGBM_Tree extends AbstractDRTask {

	private static final long serialVersionUID = 1L;

	private double[] thresholds;
	private double[] values;
	private int[] featureIndices;
	private int[] leftChildren;
	private int[] rightChildren;
	private int[] missingChildren;
	

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(1l, dis);
		// All six arrays share this length, one entry per node; the child arrays hold node
		// indices.
		int len = dis.readInt();

		featureIndices = VertexHelper.readIntArray(dis, len);
        thresholds = VertexHelper.readDoubleArray(dis, len);
        values = VertexHelper.readDoubleArray(dis, len);
		leftChildren = VertexHelper.readIntArray(dis, len);
		rightChildren = VertexHelper.readIntArray(dis, len);
		missingChildren = VertexHelper.readIntArray(dis, len);
	}

	public double score(final DoubleArray x) throws Exception {
		
		int node = 0; // Walk the tree until we hit a leaf
		double value = 0.0;
		
		for (int i = 0; i < values.length; ++i) {
			// A node whose two children are both -1 is a leaf. A NaN feature follows
			// missingChildren; otherwise a value at or below the threshold goes left, so threshold
			// 2.5 sends 2.5 left and 2.6 right. The walk is capped at one step per node, and
			// reaching the cap throws.
			if (leftChildren[node] == -1 && rightChildren[node] == -1) {
				return values[node];
			} else {
				value = x.get(featureIndices[node]);
				if (Double.isNaN(value)) {
					node = missingChildren[node];
				} else if (value <= thresholds[node]) {
					node = leftChildren[node];
				} else {
					node = rightChildren[node];
				}
			}
		}
		throw new Exception("No prediction made");
	}
}

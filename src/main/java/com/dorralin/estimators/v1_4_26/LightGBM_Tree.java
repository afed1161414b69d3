/*
 * Scores one decision tree stored as parallel arrays indexed by node id, with node 0 as the root.
 * score walks down from the root: a node whose left and right children are both -1 is a leaf, and
 * its value is returned. Otherwise a NaN feature follows the missing child, a value at or below
 * the threshold goes left, and a larger value goes right. The walk is bounded by the node count
 * and throws if it reaches no leaf.
 */
package com.dorralin.estimators.v1_4_26;

import com.dorralin.common.v1_4_26.AbstractDRTask;
import com.dorralin.common.v1_4_26.DRDataInputStream;
import com.dorralin.common.v1_4_26.VertexHelper;
import com.dorralin.drmatrix.v1_4_26.DoubleArray;

public class LightGBM_Tree extends AbstractDRTask {

    private static final long serialVersionUID = 1L;
    private int[] features;
    private double[] thresholds, values;
    private int[] leftChildren, rightChildren, missingChildren;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        // All six arrays are read with this one length, so node i has one entry in each of them.
        int len = dis.readInt();
        features = VertexHelper.readIntArray(dis, len);
        thresholds = VertexHelper.readDoubleArray(dis,len);
        values = VertexHelper.readDoubleArray(dis,len);
        leftChildren = VertexHelper.readIntArray(dis,len);
        rightChildren = VertexHelper.readIntArray(dis,len);
        missingChildren = VertexHelper.readIntArray(dis,len);
    }

    public double score(DoubleArray x) throws Exception {
        int node = 0;
        double value = 0; // feature value at the current split node
        // Allows at most values.length steps; if no leaf is reached within that many nodes, the
        // exception below is thrown.
        for(int i = 0; i < values.length; ++i) {
            if ((leftChildren[node] == -1) && (rightChildren[node] == -1)) {
                return values[node];  // prediction made
            }
            value = x.get(features[node]);
            // For a threshold of 2.5, a value of exactly 2.5 goes left and 2.6 goes right.
            if (Double.isNaN(value)) node = missingChildren[node];
            else if (value <= thresholds[node]) node = leftChildren[node];
            else node = rightChildren[node];
        }
        throw new Exception("No prediction made");
    }
    
}

/*
 * Builds random cosine features. The input row is projected through random_weights, a per-output
 * offset is added, and the cosine is taken and multiplied by scale. readParameters must run first,
 * reading scale, the weight matrix row by row, then the offsets.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

public class RBFSampler extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private double scale;
    private DenseDoubleArray random_weights;
    private double[] random_offset;

    public RBFSampler() {
    }
    

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1, dis);
        scale = dis.readDouble();
        
        int numRows = dis.readInt();
        int numCols = dis.readInt();
        random_weights = new DenseDoubleArray(numRows, numCols);
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                random_weights.set(i, j, dis.readDouble());
            }
        }

        // There must be at least as many offsets as output entries, since they are indexed by
        // output position.
        int len = dis.readInt();
        random_offset = new double[len];
        for(int i = 0; i < len; i++) {
            this.random_offset[i] = dis.readDouble();
        }

    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {

        in.d.mult(random_weights, out.d);

        for (int i = 0; i < out.d.size(); i++) {
            // The projection is overwritten in place. Example: projection 0, offset 0, scale 0.5
            // gives 0.5.
            out.d.set(i, this.scale * Math.cos(out.d.get(i) + this.random_offset[i]));
        }
    }

}

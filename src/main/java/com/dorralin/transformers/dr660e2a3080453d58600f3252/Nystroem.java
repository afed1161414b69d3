/*
 * Maps an input row into a kernel feature space. It computes RBF kernel values between the row and
 * the stored components, then multiplies them by the stored normalization matrix. readParameters
 * must run first, reading the normalization matrix, the components, the component norms, a kernel
 * code and gamma in that order. The components are laid out one per column, and components_norm
 * holds each one's squared norm.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

public class Nystroem extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    /**
     * Both matrices are read row by row, each preceded by its row and column counts.
     */
    private DenseDoubleArray normalization;
    private DenseDoubleArray components;
    private double[] components_norm;
    private double gamma;
    private short kernel;

    public Nystroem() {
    }
    

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1, dis);
        
        int numRows = dis.readInt();
        int numCols = dis.readInt();
        normalization = new DenseDoubleArray(numRows, numCols);
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                normalization.set(i, j, dis.readDouble());
            }
        }
        
        numRows = dis.readInt();
        numCols = dis.readInt();
        components = new DenseDoubleArray(numRows, numCols);
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                components.set(i, j, dis.readDouble());
            }
        }

        components_norm = VertexHelper.readDoubleArray(dis, -1);

        kernel = dis.readShort();
        gamma = dis.readDouble();
    }

    /**
     * Uses ||x||² − 2x·y + ||y||² for each component column, with the precomputed norms giving
     * ||y||². Negative results from rounding are clamped to 0. Example: x=(1,2), y=(3,2) gives 5 −
     * 14 + 13 = 4, or 2 when not squared.
     */
    private DoubleArray euclidean_distances(DoubleArray x, DenseDoubleArray Y, boolean squared) {
        DoubleArray distance = new DenseDoubleArray(Y.numCols());

        double x_norm = x.dot(x);
        x.mult(Y, distance);

        distance.scale(-2);
        for (int i = 0; i < distance.size(); i++) {
            distance.set(i, Math.max(0.0, distance.get(i) + x_norm + components_norm[i]));
        }

        if (!squared) {
            for (int i = 0; i < distance.size(); i++) {
                distance.set(i, Math.sqrt(distance.get(i)));
            }
        }

        return distance;
    }

    private DoubleArray rbf_kernel(DoubleArray x, DenseDoubleArray Y, double gamma) {
        // A NaN gamma falls back to 1 over the feature count, so 4 features give 0.25.
        if (Double.isNaN(gamma)) {
            gamma = 1.0 / x.size();
        }

        DoubleArray K = euclidean_distances(x, Y, true);
        K.scale(-gamma);
        for (int i = 0; i < K.size(); i++) {
            // This computes exp(−gamma·d²) per component; StrictMath gives the same bits on every
            // platform.
            K.set(i, StrictMath.exp(K.get(i)));
        }
        return K;
    }
    
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        DoubleArray embedding = rbf_kernel(in.d, components, this.gamma);

        embedding.mult(normalization, out.d);
    }

}

/*
 * Turns a numeric row into one feature per fitted cluster: the Euclidean distance to that center,
 * optionally mapped through an RBF kernel, then zeroed below a cutoff. readParameters must run
 * before transform, since it fills the centers, the cluster count and the kernel settings that
 * transform reads.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

public class KMeans extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    protected DenseDoubleArray[] cluster_centers = null;
    protected boolean is_single_precision;
    protected int n_clusters;

    private boolean enable_rbf;
    private double gamma;

    private double distance_cutoff;

    public KMeans() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1, dis);

        is_single_precision = dis.readBoolean();

        n_clusters = dis.readInt();
        // The centers follow the two counts in the stream, one row after another, each row holding
        // columns doubles.
        cluster_centers = new DenseDoubleArray[n_clusters];

        int columns = dis.readInt();

        for (int i = 0; i < n_clusters; i++) {
            cluster_centers[i] = new DenseDoubleArray(columns);

            for (int j = 0; j < columns; j++) {
                cluster_centers[i].set(j, dis.readDouble());
            }
        }

        this.enable_rbf = dis.readBoolean();
        // gamma is present in the stream only when the kernel is on; otherwise it stays 0.0 and is
        // never read.
        if (enable_rbf) {
            this.gamma = dis.readDouble();
        }
        this.distance_cutoff = dis.readDouble();
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        DoubleArray transformed = transform(in.d);
        out.d.set(transformed);
    }

    private DoubleArray transform(DoubleArray in) throws Exception {
        DoubleArray out = getClusterDistances(in, false);

        if (enable_rbf) {
            applyRbfKernel(out, this.gamma);
        }

        // This runs after the kernel, so with RBF on it compares kernel values, where near centers
        // score high; a cutoff of 0 or less skips the step.
        if (this.distance_cutoff > 0) {
            zeroIfSmaller(out, this.distance_cutoff);
        }

        return out;
    }

    /**
     * Gives one value per cluster, in center order; transform asks for plain, not squared,
     * distances.
     */
    protected DenseDoubleArray getClusterDistances(DoubleArray in, boolean squared) {
        DenseDoubleArray out = new DenseDoubleArray(n_clusters);
        for (int i = 0; i < this.n_clusters; i++) {
            out.set(i, VertexHelper.euclideanDistance(in, cluster_centers[i], this.is_single_precision, squared));
        }
        return out;
    }

    private void applyRbfKernel(DoubleArray vector, double gamma) {
        // If product multiplies element-wise, a distance of 2 with gamma 0.5 becomes 4, then -2,
        // then exp(-2) ≈ 0.135.
        vector.product(vector);
        vector.scale(-gamma);

        for (int i = 0; i < vector.size(); i++) {
            vector.set(i, StrictMath.exp(vector.get(i)));
        }
    }

    private void zeroIfSmaller(DoubleArray vector, double threshold) {
        for (int i = 0; i < vector.size(); i++) {
            // A NaN compares false here and is kept; with a cutoff of 0.5, [0.135, 0.8] becomes
            // [0, 0.8].
            if (vector.get(i) < threshold) {
                vector.set(i, 0);
            }
        }

    }
}

package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

import java.util.Arrays;

/**
 * Ridit transform: replaces each value by its ridit against the training distribution of its
 * column, P(X &lt; x) + P(X = x) / 2, a number in [0, 1]. NaN stays NaN.
 */
public class RDT5 extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    /**
     * Per column, the distinct training values in ascending order and P(X &lt;= value) for each.
     */
    private double[][] values;
    private double[][] cumulative;

    public RDT5() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        int numCols = dis.readInt();
        values = new double[numCols][];
        cumulative = new double[numCols][];
        for (int j = 0; j < numCols; j++) {
            values[j] = VertexHelper.readDoubleArray(dis, -1);
            // For each column, values and cumulative must have equal length, and values must be
            // sorted ascending for the binary search.
            cumulative[j] = VertexHelper.readDoubleArray(dis, -1);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // in.d and out.d need at least values.length entries.
        for (int j = 0; j < values.length; j++) {
            out.d.set(j, ridit(j, in.d.get(j)));
        }
    }

    private double ridit(int j, double x) {
        if (Double.isNaN(x)) {
            return Double.NaN;
        }
        // Example: values {1, 2, 3} and cumulative {0.2, 0.7, 1.0}. Then x = 2 gives (0.2 + 0.7) /
        // 2 = 0.45, x = 2.5 gives 0.7, and x = 0 gives 0.
        int k = Arrays.binarySearch(values[j], x);
        if (k >= 0) {
            // A training value: all mass below it plus half of its own.
            double below = k == 0 ? 0.0 : cumulative[j][k - 1];
            return (below + cumulative[j][k]) / 2.0;
        }
        // Between training values: the mass of everything below; 0 under the smallest value.
        int insertion = -k - 1;
        // Above the largest training value this returns the last cumulative entry, which is 1.0
        // when cumulative ends at 1.
        return insertion == 0 ? 0.0 : cumulative[j][insertion - 1];
    }
}

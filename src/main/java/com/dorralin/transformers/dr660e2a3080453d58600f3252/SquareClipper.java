/*
 * Squares each cell of the input matrix and clamps the square into a per-column range read from
 * the stream, writing the result into the output matrix.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

public class SquareClipper extends BaseTransformer {
    
    private static final long serialVersionUID = 1L;

    private double[] clipMin;

    private double[] clipMax;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        // The minimum array is read before the maximum array, and both are indexed by column, so
        // each must hold at least as many entries as the output has columns.
        clipMin = VertexHelper.readDoubleArray(dis, -1);
        clipMax = VertexHelper.readDoubleArray(dis, -1);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i = 0; i < out.d.numRows(); i++) {
            for (int j = 0; j < out.d.numCols(); j++) {
                // Clamping applies to the square, not the raw value: input -3 with a maximum of 5
                // gives 9, then 5. The maximum is applied before the minimum, so the minimum wins
                // if it is larger.
                double v = Math.pow(in.d.get(i, j), 2);
                v = Math.min(clipMax[j], v);
                v = Math.max(clipMin[j], v);
                out.d.set(i, j, v);
            }
        }
    }
}

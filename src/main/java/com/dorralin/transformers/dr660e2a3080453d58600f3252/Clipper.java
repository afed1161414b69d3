/*
 * Clamps each cell of the output shape to per-column bounds read from the stream, taking the value
 * from the same position in the input.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

public class Clipper extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    private double[] clipMin;
    private double[] clipMax;

    public Clipper() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {

        validatedSerialVersionUID(1, dis);

        // The minimums come first in the stream; both arrays are indexed by column, so they must
        // cover out.d's column count.
        clipMin = VertexHelper.readDoubleArray(dis, -1);
        clipMax = VertexHelper.readDoubleArray(dis, -1);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i = 0; i < out.d.numRows(); i++) {
            for (int j = 0; j < out.d.numCols(); j++) {
                // The max bound is applied before the min, so if the bounds cross, clipMin wins.
                // With bounds [0, 5], 7 becomes 5 and -2 becomes 0.
                double v = Math.min(clipMax[j], in.d.get(i, j));
                v = Math.max(clipMin[j], v);
                out.d.set(i, j, v);
            }
        }
    }

}

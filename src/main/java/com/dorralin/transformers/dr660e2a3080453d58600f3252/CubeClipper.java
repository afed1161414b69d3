/*
 * Cubes each cell of the input and clamps the result to per-column bounds read from the stream,
 * minimums first.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

public class CubeClipper extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    private double[] clipMin;
    private double[] clipMax;

    public CubeClipper() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {

        validatedSerialVersionUID(1, dis);

        clipMin = VertexHelper.readDoubleArray(dis, -1);
        clipMax = VertexHelper.readDoubleArray(dis, -1);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i = 0; i < out.d.numRows(); i++) {
            for (int j = 0; j < out.d.numCols(); j++) {
                // With bounds [0, 5], 2 cubes to 8 and is capped to 5, while -1 stays -1 and is
                // raised to 0.
                double v = Math.pow(in.d.get(i, j), 3);
                // The max bound is applied before the min, so crossed bounds resolve to clipMin.
                v = Math.min(clipMax[j], v);
                v = Math.max(clipMin[j], v);
                out.d.set(i, j, v);
            }
        }
    }

}

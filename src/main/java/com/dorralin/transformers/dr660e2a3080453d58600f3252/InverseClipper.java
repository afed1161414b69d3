/*
 * Takes the reciprocal of each input cell, then clamps it to per-column bounds read from the
 * stream, minimums first.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

public class InverseClipper extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    private double[] clipMin;
    private double[] clipMax;

    public InverseClipper() {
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
                // This equals 1/x, so 4 becomes 0.25; 0 gives +Infinity, which clipMax then caps.
                double v = Math.pow(in.d.get(i, j), -1);
                // The max bound is applied before the min, so crossed bounds resolve to clipMin.
                v = Math.min(clipMax[j], v);
                v = Math.max(clipMin[j], v);
                out.d.set(i, j, v);
            }
        }
    }

}

/*
 * Standardizes a row by copying the input into the output, subtracting a per-column mean and
 * dividing by a per-column scale. Each step is switched on by a flag, and the flags and arrays are
 * read from the stream in a fixed order.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

public class StandardScaler extends BaseTransformer {

    private static final long serialVersionUID = 1L;
        
    private boolean with_mean;

    private boolean with_std;

    private DoubleArray mean;

    private DoubleArray std;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        // Both flags are read first. Both arrays are always read, even when a flag is false, so
        // the stream stays aligned.
        with_mean = dis.readBoolean();
        with_std = dis.readBoolean();
        double[] meanArray = VertexHelper.readDoubleArray(dis, -1);
        mean = new DenseDoubleArray(meanArray.length);
        for (int i=0; i<meanArray.length; i++) {
            mean.set(i, meanArray[i]);
        }
        double[] stdArray = VertexHelper.readDoubleArray(dis, -1);
        std = new DenseDoubleArray(stdArray.length);
        for (int i=0; i<stdArray.length; i++) {
            std.set(i, stdArray[i]);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // The copy is skipped when input and output share one matrix, which lets scaling run in
        // place. Subtracting before dividing gives (x - mean) / std, e.g. x 10, mean 4, std 2
        // gives 3.
        if (out.d != in.d) out.d.set(in.d);
        if (with_mean) out.d.subtract(mean);
        if (with_std) out.d.divide(std);
    }
}

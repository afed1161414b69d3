/*
 * Runs the parent modeler's prediction and then overwrites the first output value with positive
 * infinity, so predict always yields an infinite value in d[0].
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;

public class GLMG_with_inf_Code extends BaseModeler implements Modeler {

    private static final long serialVersionUID = 1L;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // The version check consumes its field from the stream before the parent reads its own
        // parameters.
        validatedSerialVersionUID(1L, dis);
        super.readParameters(dis);
    }

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        super.predict(in,out);
        out.d.set(0,Double.POSITIVE_INFINITY);
    }
}

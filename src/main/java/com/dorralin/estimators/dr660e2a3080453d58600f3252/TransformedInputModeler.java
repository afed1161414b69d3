/*
 * Wraps a model so that input is passed through a transformer before prediction. readParameters
 * reads, in fixed order: the serial version check, the base model parameters, the transformer
 * class name, a sparse-output flag and the output width. The named transformer is then created by
 * reflection, and it reads its own parameters from the same stream. prep_apply copies the input
 * and gives it a fresh sparse or dense array of that width, which the transformer fills.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

/**
 * Models which transform the input before calling predict.
 *
 */
public class TransformedInputModeler extends BaseModeler {

    private static final long serialVersionUID = 1L;
    private Transformer transformer;
    private boolean sparse_transformed_output;
    private int transformer_output_numcols;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception
    {
        validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
        String transformerClassname = dis.readString();
        sparse_transformed_output = dis.readBoolean();
        transformer_output_numcols = dis.readInt();

        // Instantiate the class designated by transformerClassname and have the transformer read its parameters
        Class<?> cls = Class.forName(Constants.getTransformerClass(transformerClassname));
        // Requires a public no-argument constructor, and the class must also be an AbstractDRTask,
        // or the cast on the next step fails.
        transformer = (Transformer) cls.getDeclaredConstructor().newInstance();

        ((AbstractDRTask)transformer).readParameters(dis);
    }


    @Override
    public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {
        BaseDataStructure transformed_in = new BaseDataStructure();
        // Copying the input keeps its other fields on the transformed record, while d is replaced
        // so that the original feature array is not overwritten.
        transformed_in.copy(in);
        if (sparse_transformed_output)
            transformed_in.d = new SparseDoubleArray (transformer_output_numcols);
        else
            transformed_in.d = new DenseDoubleArray(transformer_output_numcols);
        transformer.transform(in, transformed_in);
        return transformed_in;
    }

}

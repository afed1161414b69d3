/*
 * Scores rows with a TensorFlow SavedModel that is carried inside the parameter stream.
 * readParameters reads the model files, per-output NaN replacement values and the clip bounds,
 * then calls loadModel. loadModel writes the files to a temporary directory, loads the model, and
 * uses the signature's input names to choose dense or sparse feeding. Each prediction builds input
 * tensors from the row's features plus an offset scalar, calls the serving function, takes the
 * first row of the "output" tensor, and then replaces NaNs and clamps the values. The transient
 * function and input-mode flag are rebuilt by readObject after Java deserialization.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.estimators.dr660e2a3080453d58600f3252.keras.AutoDeleteTempDirectory;
import com.dorralin.estimators.dr660e2a3080453d58600f3252.keras.FileBundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tensorflow.Result;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.FloatNdArray;
import org.tensorflow.ndarray.LongNdArray;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

public class Keras extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    /**
     * These names must match the model signature's input names; loadModel checks the dense name
     * and the sparse values name to choose a feeding mode.
     */
    private static final String INPUT_NAME_DENSE = "input-layer:0";
    private static final String INPUT_INDICES_NAME = "input-layer/indices:0";
    private static final String INPUT_SHAPE_NAME = "input-layer/shape:0";
    private static final String INPUT_VALUES_NAME = "input-layer/values:0";
    private static final String OFFSET_NAME = "offset-input-layer:0";
    private static final String OUTPUT_NAME = "output";

    /**
     * The serializable copy of the model files; the loaded function itself is transient and is
     * rebuilt from this bundle.
     */
    private FileBundle model;
    private transient SessionFunction function;
    private transient boolean sparseInput;
    /**
     * Indexed by output position, so it needs at least as many entries as the model returns
     * scores.
     */
    private float[] nanReplacements;
    private float clipMin;
    private float clipMax;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);

        model = new FileBundle(dis);
        nanReplacements = VertexHelper.readFloatArray(dis, -1);
        clipMin = dis.readFloat();
        clipMax = dis.readFloat();
        // Runs only after every field has been read, because loading needs the bundle that was
        // just read.
        loadModel();
    }

    @Override
    public double predict(BaseDataStructure in) {
        double[] pred = predict_multi(in);
        // With exactly two scores the second one is returned, so [0.3, 0.7] gives 0.7; any other
        // length returns the first score.
        return pred.length == 2 ? pred[1] : pred[0];
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) {
        float[] scores = tensorflowPredict(in);
        // NaN replacement comes before clipping, and a replaced value is not clipped.
        ReplaceNanAndClip(scores);
        return toDouble(scores);
    }

    private static float[] toFloat(double[] doubleArray) {
        float[] floatArray = new float[doubleArray.length];
        for (int i = 0; i < floatArray.length; i++) {
            floatArray[i] = (float) doubleArray[i];
        }

        return floatArray;
    }

    private static float[] toFloat(DoubleArray doubleArray) {
        // Only a single-row array is accepted; anything with more rows throws before conversion.
        if (doubleArray.numRows() > 1) {
            throw new IllegalArgumentException("Row vector expected");
        }
        float[] floatArray = new float[doubleArray.size()];
        for (int i = 0; i < floatArray.length; i++) {
            floatArray[i] = (float) doubleArray.get(i);
        }

        return floatArray;
    }

    private static double[] toDouble(float[] floatArray) {
        double[] doubleArray = new double[floatArray.length];
        for (int i = 0; i < floatArray.length; i++) {
            doubleArray[i] = floatArray[i];
        }

        return doubleArray;
    }

    private void loadModel() throws Exception {
        // The temporary directory is closed when this block exits, after the model has been loaded
        // from its path.
        try (AutoDeleteTempDirectory savedModelFiles = model.writeToTemp()) {
            SavedModelBundle savedModel = SavedModelBundle.loader(savedModelFiles.getPath().toString()).load();

            function = savedModel.function("serving_default");
            // Only the first signature's input names are checked, and the dense name wins if both
            // names are present.
            Set<String> inputNames = ((Signature) savedModel.signatures().get(0)).inputNames();
            if (inputNames.contains(INPUT_NAME_DENSE)) {
                sparseInput = false;
            } else if (inputNames.contains(INPUT_VALUES_NAME)) {
                sparseInput = true;
            } else {
                throw new IllegalArgumentException("Unexpected input names: " + inputNames);
            }
        }
    }

    private float[] tensorflowPredict(BaseDataStructure in) {
        // Every tensor put in this map, including the offset added inside the try, is closed in
        // the finally block, even if the call throws.
        Map<String, Tensor> inputs = sparseInput ? createSparseInputMap(in.d) : createDenseInputMap(in.d);
        try {
            inputs.put(OFFSET_NAME, TFloat32.scalarOf((float) in.offset));

            try (Result result = function.call(inputs)) {
                TFloat32 zTensor = (TFloat32) result.get(OUTPUT_NAME).get();
                FloatNdArray data = zTensor.get();
                // The output is treated as a batch of one row, and its width is read from
                // dimension 1; the copy fills a 1-by-width array and only row 0 is returned.
                float[][] output = new float[1][(int) data.shape().size(1)];
                StdArrays.copyFrom(data, output);
                return output[0];
            }
        } finally {
            for (Tensor t : inputs.values()) {
                t.close();
            }
        }
    }

    private Map<String, Tensor> createSparseInputMap(DoubleArray input) {
        SparseDoubleArray sparseInput = input instanceof SparseDoubleArray
                ? (SparseDoubleArray) input
                : new SparseDoubleArray(input);
        long[][] indicesArray;
        float[] values;
        // An all-zero row is sent as a single explicit 0 at (0, 0), so the indices and values
        // tensors are never empty; that entry equals the implicit zero.
        if (sparseInput.getNnz() == 0) {
            indicesArray = new long[][] {{0, 0}};
            values = new float[] {0};
        } else {
            indicesArray = new long[sparseInput.getNnz()][2];
            int[] colIndices = sparseInput.getColIndices();
            for (int i = 0; i < colIndices.length; i++) {
                // Each nonzero becomes a (row 0, column) pair, so column indices [2, 7] give {{0,
                // 2}, {0, 7}}.
                indicesArray[i] = new long[]{0, (long) colIndices[i]};
            }
            // Values line up with colIndices by position.
            values = toFloat(sparseInput.getData());
        }

        Map<String, Tensor> inputs = new HashMap<>();
        // The declared shape [1, size] gives the sparse tensor the full feature width, not just
        // the count of nonzeros.
        inputs.put(INPUT_SHAPE_NAME, TInt64.vectorOf(new long[]{1, sparseInput.size()}));

        LongNdArray indices = StdArrays.ndCopyOf(indicesArray);
        inputs.put(INPUT_INDICES_NAME, TInt64.tensorOf(indices));
        inputs.put(INPUT_VALUES_NAME, TFloat32.vectorOf(values));
        return inputs;
    }

    private Map<String, Tensor> createDenseInputMap(DoubleArray input) {
        float[] values = toFloat(input);
        // The tensor takes its shape from the array's own row and column counts.
        TFloat32 tf = TFloat32.tensorOf(Shape.of(input.numRows(), input.numCols()), DataBuffers.of(values));

        Map<String, Tensor> inputs = new HashMap<>();
        inputs.put(INPUT_NAME_DENSE, tf);
        return inputs;
    }

    private void ReplaceNanAndClip(float[] values) {
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(values[i])) {
                values[i] = nanReplacements[i];
            } else {
                // With clipMin = -5 and clipMax = 5, a score of 7 becomes 5 and a score of -9
                // becomes -5.
                values[i] = Math.min(values[i], clipMax);
                values[i] = Math.max(values[i], clipMin);
            }
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    /**
     * The default read restores the bundle and settings, and loadModel then rebuilds the function
     * and the input mode.
     */
    private void readObject(ObjectInputStream ois) throws Exception {
        ois.defaultReadObject();
        loadModel();
    }
}

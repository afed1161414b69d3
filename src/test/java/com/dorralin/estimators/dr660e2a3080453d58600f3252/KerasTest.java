/*
 * Each test exports a fresh saved model into the JUnit temporary directory, writes the parameter
 * stream around it, and only then scores, so buildVertex must run before score. Expected values
 * are computed in double precision by the local sigmoid helper, while the graph runs in float32,
 * which is why every comparison allows a tolerance of 1e-6. The same weights and bias serve the
 * dense and sparse graphs, so both kinds of row must give the same score for the same values.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

/**
 * Scores rows through a Keras vertex as the engine builds it: TaskFactory makes a BaseModeler for
 * the KERASC code, which reads the Keras estimator from the same stream and hands it each row. The saved model,
 * y = sigmoid(x·w + b + offset), is built and exported with TensorFlow at test time.
 */
class KerasTest {
    /**
     * A 3x1 column of weights, one row per feature, so an n×3 input times W gives an n×1 result:
     * feature 0 weighs 0.5, feature 1 weighs -1 and feature 2 weighs 2.
     */
    private static final float[][] W = {{0.5f}, {-1f}, {2f}};
    /**
     * Added after the product and broadcast over every row.
     */
    private static final float B = 0.25f;

    @TempDir
    Path dir;

    @Test
    void denseModelScoresARow() throws Exception {
        // The clip range [0, 1] covers every sigmoid output, so nothing is clipped here, and the
        // NaN replacement is never used because the row holds no NaN.
        Modeler vertex = buildVertex(false, 0f, 1f, 0.5f);

        // Worked: 0.5 - 2 + 6 + 0.25 + 0.1 = 4.85, and sigmoid(4.85) is about 0.992.
        assertEquals(sigmoid(0.5 * 1 - 1 * 2 + 2 * 3 + B + 0.1), score(vertex, dense(1, 2, 3), 0.1), 1e-6);
    }

    @Test
    void sparseModelScoresARowAndAnAllZeroRow() throws Exception {
        Modeler vertex = buildVertex(true, 0f, 1f, 0.5f);
        // Only entries 0 and 2 are set, and entry 1 counts as zero in the product.
        SparseDoubleArray row = new SparseDoubleArray(3);
        row.set(0, -1.5);
        row.set(2, 0.5);

        // Worked: -0.75 + 1 + 0.25 - 0.2 = 0.3, and sigmoid(0.3) is about 0.574.
        assertEquals(sigmoid(0.5 * -1.5 + 2 * 0.5 + B - 0.2), score(vertex, row, -0.2), 1e-6);
        // A sparse row with no entries still goes through the sparse inputs, and its product is
        // zero, so only B and the offset remain: sigmoid(0.55).
        assertEquals(sigmoid(B + 0.3), score(vertex, new SparseDoubleArray(3), 0.3), 1e-6);
    }

    @Test
    void nanOutputTakesItsReplacementUnclippedAndOtherOutputsAreClipped() throws Exception {
        // The clip range [0.3, 0.7] is narrow enough to catch both large outputs below, and the
        // NaN replacement 0.9 lies outside it on purpose.
        Modeler vertex = buildVertex(false, 0.3f, 0.7f, 0.9f);

        // A NaN feature makes the graph output NaN. The vertex returns 0.9, above clipMax 0.7,
        // which shows the replacement is applied after clipping or instead of it.
        assertEquals(0.9, score(vertex, dense(Double.NaN, 0, 0), 0), 1e-6);
        // 2 * 3 + 0.25 = 6.25 gives a sigmoid of about 0.998, which is clipped down to 0.7.
        assertEquals(0.7, score(vertex, dense(0, 0, 3), 0), 1e-6);
        // -1 * 3 + 0.25 = -2.75 gives a sigmoid of about 0.060, which is clipped up to 0.3.
        assertEquals(0.3, score(vertex, dense(0, 3, 0), 0), 1e-6);
    }

    /**
     * Exports the saved model, writes the KERASC parameter stream with it (a BaseModeler for one
     * probability, then the Keras estimator) and builds the vertex through TaskFactory.
     */
    private Modeler buildVertex(boolean sparse, float clipMin, float clipMax, float nanReplacement)
            throws Exception {
        Path model = dir.resolve("saved_model");
        exportModel(model.toString(), sparse);
        // Only regular files are bundled, and each is stored under its path relative to the model
        // root, so the directory layout of the export can be rebuilt from the stream.
        List<Path> files;
        try (Stream<Path> walk = Files.walk(model)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }

        // The reader consumes these fields in exactly this order with these widths, so adding,
        // dropping or reordering a write shifts every later field.
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1L);                // BaseModeler
        s.out.writeBoolean(false);          // addExposure
        s.out.writeBoolean(false);          // clipOffset
        s.out.writeFloat(0f);               // clipThreshold
        s.ints();                           // useCols: all columns
        s.out.writeDouble(Double.NaN);      // leftCens
        s.out.writeDouble(Double.NaN);      // rightCens
        s.out.writeBoolean(false);          // predictionsToBoost
        s.ints();                           // featureSelectionCols
        s.out.writeInt(1);                  // scoresDims
        s.out.writeBoolean(true);           // classification
        s.out.writeBoolean(false);          // clippedLogit
        s.string("Keras");
        s.out.writeLong(1L);                // Keras
        s.out.writeBoolean(false);          // is_multiclass
        // The file bundle is written as a count, then for each file its relative path, its byte
        // length and its bytes.
        s.out.writeInt(files.size());       // FileBundle
        for (Path file : files) {
            s.string(model.relativize(file).toString());
            byte[] data = Files.readAllBytes(file);
            s.out.writeInt(data.length);
            s.out.write(data);
        }
        // One replacement value per score dimension, matching the single dimension written above,
        // followed by the lower and upper clip bounds.
        s.out.writeInt(1);                  // NaN replacements
        s.out.writeFloat(nanReplacement);
        s.out.writeFloat(clipMin);
        s.out.writeFloat(clipMax);
        // writeTo and build take the same directory and the same two names, so build reads back
        // exactly the stream written here.
        s.writeTo(dir, "KERAS", "KERASC");
        return (Modeler) TaskStreams.build(dir, "KERAS", "KERASC", "predict");
    }

    /** One dense layer with a sigmoid, fed dense or sparse, under the input names Keras expects. */
    private static void exportModel(String path, boolean sparse) throws IOException {
        try (Graph graph = new Graph(); Session session = new Session(graph)) {
            Ops tf = Ops.create(graph);
            Signature.Builder signature = Signature.builder("serving_default");
            Operand<TFloat32> xw;
            if (sparse) {
                // Placing the sparse inputs under the input-layer subscope gives them the names
                // input-layer/indices, input-layer/shape and input-layer/values, which the
                // signature keys below repeat.
                Ops layer = tf.withSubScope("input-layer");
                // Each row of indices is one (row, column) pair per stored value, shape is the
                // dense [rows, columns] size, and values holds one float per pair.
                Placeholder<TInt64> indices = layer.withName("indices").placeholder(TInt64.class, Placeholder.shape(Shape.of(-1, 2)));
                Placeholder<TInt64> shape = layer.withName("shape").placeholder(TInt64.class, Placeholder.shape(Shape.of(2)));
                Placeholder<TFloat32> values = layer.withName("values").placeholder(TFloat32.class, Placeholder.shape(Shape.of(-1)));
                signature.input("input-layer/indices:0", indices)
                        .input("input-layer/shape:0", shape)
                        .input("input-layer/values:0", values);
                // Multiplies the sparse input by W without building a dense matrix, giving the
                // same n×1 result as the dense branch.
                xw = tf.sparse.sparseTensorDenseMatMul(indices, values, shape, tf.constant(W));
            } else {
                Placeholder<TFloat32> x = tf.withName("input-layer").placeholder(TFloat32.class, Placeholder.shape(Shape.of(-1, 3)));
                signature.input("input-layer:0", x);
                xw = tf.linalg.matMul(x, tf.constant(W));
            }
            // The offset is a scalar, so a single offset applies to every row of one call; score
            // always sends one row at a time.
            Placeholder<TFloat32> offset = tf.withName("offset-input-layer").placeholder(TFloat32.class, Placeholder.shape(Shape.scalar()));
            // The one-element bias array broadcasts over the n×1 product, and the offset is added
            // after the bias, before the sigmoid.
            Operand<TFloat32> y = tf.math.sigmoid(tf.math.add(tf.math.add(xw, tf.constant(new float[] {B})), offset));
            signature.input("offset-input-layer:0", offset).output("output", y);
            // Saves the graph with its session under the serving_default signature, whose input
            // names must match the placeholders above.
            SavedModelBundle.exporter(path).withFunction(SessionFunction.create(signature.build(), session)).export();
        }
    }

    /**
     * Wraps the row and its offset as input, gives the vertex a one-element output array to fill,
     * and returns that element.
     */
    private static double score(Modeler vertex, DoubleArray d, double offset) throws Exception {
        BaseDataStructure in = new BaseDataStructure();
        in.d = d;
        in.offset = offset;
        BaseDataStructure out = new BaseDataStructure();
        out.d = new DenseDoubleArray(1);
        vertex.predict(in, out);
        return out.d.get(0);
    }

    private static DenseDoubleArray dense(double... values) {
        DenseDoubleArray d = new DenseDoubleArray(values.length);
        for (int i = 0; i < values.length; i++) {
            d.set(i, values[i]);
        }
        return d;
    }

    /**
     * The logistic function in double precision, used to compute the expected scores.
     */
    private static double sigmoid(double z) {
        return 1 / (1 + Math.exp(-z));
    }
}

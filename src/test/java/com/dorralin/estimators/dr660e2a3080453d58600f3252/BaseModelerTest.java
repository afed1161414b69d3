/*
 * Builds BaseModeler tasks from hand-written parameter streams saved in a temporary model folder,
 * then scores rows through them. baseModeler writes the modeler header ending in the estimator
 * code. linear, or the inline LGBM bytes, then append that estimator's parameters to the same
 * stream, so both must be written before writeTo. The tests cover a linear classifier and its
 * margin; exposure, column selection and right censoring for regression; LGBM missing-value
 * routing; and estimator codes resolving to loadable classes.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BaseModeler built from its task code, with its estimator (Linear, LGBM) read from the same
 * stream.
 */
class BaseModelerTest {

    /**
     * JUnit gives each test a fresh directory, so each test writes its own V1/BaseModeler file.
     */
    @TempDir
    Path root;

    /** BaseModeler header (model-resources.md §3.1), ending with the estimator code. */
    private static TaskStreams baseModeler(boolean addExposure, int[] useCols, double rightCens,
                                           boolean classification, String estimatorCode) throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(addExposure);
        s.out.writeBoolean(false);
        s.out.writeFloat(0);
        // Written as a count followed by the ints; {1} limits the regression model to column 1.
        s.ints(useCols);
        s.out.writeDouble(Double.NaN);
        // NaN in the classifier tests; 10 caps the regression prediction.
        s.out.writeDouble(rightCens);
        s.out.writeBoolean(false);
        s.ints();
        s.out.writeInt(1);
        // When true, predict returns the logistic of the margin, as the classifier tests show.
        s.out.writeBoolean(classification);
        s.out.writeBoolean(false);
        // The estimator code comes last, and the caller appends that estimator's parameters right
        // after it.
        s.string(estimatorCode);
        return s;
    }

    private static void linear(TaskStreams s, short loss, double intercept, double... coefs) throws Exception {
        s.out.writeLong(1);
        s.out.writeBoolean(false);
        s.out.writeShort(loss);
        s.out.writeDouble(0);
        // The intercept is written as a one-element array with its count.
        s.doubles(intercept);
        s.out.writeInt(1);
        s.out.writeInt(coefs.length);
        for (double c : coefs) {
            s.out.writeDouble(c);
        }
        s.out.writeDouble(1.0);
        s.out.writeBoolean(false);
        s.out.writeBoolean(false);
    }

    /**
     * predict writes its result into a one-value output row, which is then returned.
     */
    private double predict(BaseModeler modeler, BaseDataStructure in) throws Exception {
        BaseDataStructure out = TaskStreams.row(0);
        modeler.predict(in, out);
        return out.d.get(0);
    }

    private static double logistic(double x) {
        return 1 / (1 + Math.exp(-x));
    }

    @Test
    void linearClassifierGivesLogisticOfDotPlusIntercept() throws Exception {
        TaskStreams s = baseModeler(false, new int[0], Double.NaN, true, "Linear");
        // Worked margin: 3 * 1 + 1 * (-2) + 0.5 = 1.5.
        linear(s, (short) 1, 0.5, 1, -2);
        s.writeTo(root, "V1", "BaseModeler");
        BaseModeler modeler = (BaseModeler) TaskStreams.build(root, "V1", "BaseModeler", "predict");

        assertTrue(modeler.getEstimator() instanceof Linear);
        BaseDataStructure in = TaskStreams.row(3, 1);
        assertEquals(logistic(1.5), predict(modeler, in), 1e-12);
        BaseDataStructure margin = TaskStreams.row(0);
        // predict_margin returns the raw 1.5, without the logistic.
        modeler.predict_margin(in, margin);
        assertEquals(1.5, margin.d.get(0), 1e-12);
        assertEquals(3, in.d.get(0), "the caller's row is left as it was");
    }

    @Test
    void linearRegressionAddsLogExposureSelectsColumnsAndCensors() throws Exception {
        // gamma loss (exp link) on column 1 only, capped at 10
        TaskStreams s = baseModeler(true, new int[] {1}, 10, false, "Linear");
        linear(s, (short) 4, 0, 1);
        s.writeTo(root, "V1", "BaseModeler");
        BaseModeler modeler = (BaseModeler) TaskStreams.build(root, "V1", "BaseModeler", "predict");

        // Column 0 is ignored; column 1 is 0, and the log exposure ln e = 1 is added, so exp(0 +
        // 1) = e.
        BaseDataStructure in = TaskStreams.row(100, 0);
        in.exposure = Math.E;
        assertEquals(Math.E, predict(modeler, in), 1e-12);
        in = TaskStreams.row(100, 2);
        in.exposure = Math.E;
        // Worked: 2 + 1 = 3, and exp(3) is about 20.09, above the cap, so the result is exactly
        // 10.
        assertEquals(10, predict(modeler, in), 0);
    }

    @Test
    void lgbmSendsMissingValuesDownTheirOwnBranch() throws Exception {
        TaskStreams s = baseModeler(false, new int[0], Double.NaN, true, "LGBM");
        s.out.writeLong(1);
        s.out.writeBoolean(false);
        s.out.writeBoolean(false);
        s.out.writeInt(1);
        s.out.writeInt(1);
        s.out.writeShort(0);
        s.out.writeDouble(1.0);
        // one stump: x0 <= 0.5 -> -1, else 2; missing goes left
        s.out.writeLong(1);
        // Three nodes: node 0 splits at 0.5 with children 1 and 2, which hold -1 and 2; the -1
        // entries in the index arrays mark leaves.
        s.out.writeInt(3);
        for (int v : new int[] {0, 0, 0}) s.out.writeInt(v);
        for (double v : new double[] {0.5, 0, 0}) s.out.writeDouble(v);
        for (double v : new double[] {0, -1, 2}) s.out.writeDouble(v);
        for (int v : new int[] {1, -1, -1}) s.out.writeInt(v);
        for (int v : new int[] {2, -1, -1}) s.out.writeInt(v);
        // Node 0 sends missing values to node 1.
        for (int v : new int[] {1, -1, -1}) s.out.writeInt(v);
        s.writeTo(root, "V1", "BaseModeler");
        BaseModeler modeler = (BaseModeler) TaskStreams.build(root, "V1", "BaseModeler", "predict");

        // 0.2 goes left to -1, 0.7 goes right to 2, and NaN goes left; the classification flag
        // applies logistic to the leaf value.
        assertEquals(logistic(-1), predict(modeler, TaskStreams.row(0.2)), 1e-12);
        assertEquals(logistic(2), predict(modeler, TaskStreams.row(0.7)), 1e-12);
        assertEquals(logistic(-1), predict(modeler, TaskStreams.row(Double.NaN)), 1e-12);
    }

    @Test
    void kerasAndTheFallbackCodesResolveToLoadableClasses() throws Exception {
        // "Keras" resolves to a BaseEstimator subclass.
        assertTrue(BaseEstimator.class.isAssignableFrom(Class.forName(Constants.getEstimatorClass("Keras"))));
        // Each of these codes resolves to BaseModeler itself.
        for (String code : new String[] {"LENETCDWC", "KERASC", "DTC", "SHAPRFR", "LRCD"}) {
            assertEquals(BaseModeler.class, Class.forName(Constants.getEstimatorClass(code)));
        }
    }
}

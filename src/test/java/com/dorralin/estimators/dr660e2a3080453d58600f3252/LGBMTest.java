/*
 * Writes LGBM parameter streams by hand and reads them back through readParameters. One test
 * covers a multiclass model that falls back to a dummy model of class rates, and the other a
 * binary logistic model with a single stump. The bytes must follow the exact field order the
 * reader expects, so each write stands for one field in turn.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class LGBMTest {

    /** serialVersionUID 1 and the multiclass header: 3 classes, class 1 missing from the fit. */
    private static void writeMulticlassHeader(DataOutputStream out) throws IOException {
        out.writeLong(1L);
        out.writeBoolean(true);   // is_multiclass
        out.writeBoolean(false);  // fit_skipped
        out.writeInt(3);          // class_count
        out.writeInt(2);          // num_fit_classes
        out.writeInt(1);          // missing_n
        out.writeInt(1);          // missing class indexes, no count
    }

    @Test
    void dummyModelGivesClassRatesWithTheMissingClassAdded() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeMulticlassHeader(out);   // LGBM
        out.writeBoolean(true);       // uses_dummy_model
        // The nested dummy model has its own header of the same shape, but with no missing
        // classes: 2 classes, 2 fit and 0 missing.
        out.writeLong(1L);            // DUMMY, no missing classes of its own
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(2);              // rates: count, then values
        out.writeDouble(0.75);
        out.writeDouble(0.25);

        LGBM model = new LGBM();
        model.readParameters(new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        BaseDataStructure row = new BaseDataStructure();
        // The fitted classes 0 and 2 take the rates 0.75 and 0.25, and the missing class 1 is
        // inserted at its own index with probability 0.
        assertArrayEquals(new double[]{0.75, 0.0, 0.25}, model.predict_multi(row));
        assertEquals(0.75, model.predict(row));
        double[] margins = model.predict_margin_multi(row, true);
        // The class-0 margin is the logit of 0.75, which is log(0.75 / 0.25) = log 3.
        assertEquals(Math.log(3), margins[0], 1e-12);
        // Class 1 has probability 0, which is clamped to 1e-6 before the logit, giving about -13.8
        // instead of negative infinity.
        assertEquals(Math.log(1e-6 / (1 - 1e-6)), margins[1], 1e-9);
    }

    @Test
    void binaryLogisticModelGivesTheProbability() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(1L);
        out.writeBoolean(false);      // is_multiclass
        out.writeBoolean(false);      // uses_dummy_model
        out.writeInt(1);              // numClass
        out.writeInt(1);              // numTrees
        out.writeShort(9);            // logistic objective
        out.writeDouble(1.0);         // sigmoid
        // one stump: x0 <= 0.5 -> -1, else 2
        out.writeLong(1L);
        // Three nodes, the root and two leaves, and each array below holds one entry per node in
        // that order.
        out.writeInt(3);
        for (int v : new int[] {0, 0, 0}) out.writeInt(v);
        for (double v : new double[] {0.5, 0, 0}) out.writeDouble(v);
        for (double v : new double[] {0, -1, 2}) out.writeDouble(v);
        for (int v : new int[] {1, -1, -1}) out.writeInt(v);
        for (int v : new int[] {2, -1, -1}) out.writeInt(v);
        for (int v : new int[] {1, -1, -1}) out.writeInt(v);

        LGBM model = new LGBM();
        model.readParameters(new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        BaseDataStructure row = new BaseDataStructure();
        row.d = new DenseDoubleArray(1);
        row.d.set(0, 0.7);
        // 0.7 is above the threshold 0.5, so the row takes the leaf worth 2, and sigmoid(2) is
        // about 0.881.
        assertEquals(1 / (1 + Math.exp(-2)), model.predict_proba(row), 1e-12);
    }
}

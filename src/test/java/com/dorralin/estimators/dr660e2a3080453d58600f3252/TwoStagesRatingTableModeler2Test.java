/*
 * Checks the two two-stage rating table modelers, which read one shared parameter layout from a
 * stream written by hand; only the second adds a one-hot encoder at the end. The first test rounds
 * an ordinal value, one-hot encodes it and looks up the coefficient of the resulting column, with
 * predict applying exp to the sum. The second test checks predict_margin on a selected binary
 * column and shows that the margin stays on the linear scale.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TwoStagesRatingTableModeler2Test {

    @TempDir
    Path root;

    @Test
    void ordinalColumnIsRoundedAndOneHotEncodedBeforeTheCoefficients() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(false);
        s.out.writeBoolean(false);
        s.ints();                        // use_cols
        s.out.writeBoolean(false);
        // Column 0 is the ordinal column that is rounded before encoding.
        s.ints(0);                       // ordcat_cols
        s.ints();                        // col_idx
        s.out.writeInt(0);               // type_idx (shorts)
        s.out.writeInt(0);               // bin_boundaries
        s.out.writeInt(0);               // no top pairs
        s.out.writeInt(0);               // no uniques
        // As the asserts show, this 0.1 is added to every prediction before exp, and the three
        // coefficients that follow line up with the encoder's output columns 0, 1 and 2.
        s.out.writeDouble(0.1);
        s.out.writeInt(3);
        for (double c : new double[] {0.5, -0.5, 1.0}) s.out.writeDouble(c);
        s.out.writeInt(3);
        // OOH: one column, categories "1", "2", "3" -> outputs 0, 1, 2
        s.out.writeLong(1);
        s.out.writeInt(1);
        s.out.writeInt(3);
        for (int i = 0; i < 3; i++) {
            s.string(String.valueOf(i + 1));
            s.out.writeInt(i);
        }
        s.writeTo(root, "V1", "TwoStagesRatingTableModeler2");
        TwoStagesRatingTableModeler2 modeler =
                (TwoStagesRatingTableModeler2) TaskStreams.build(root, "V1", "TwoStagesRatingTableModeler2", "predict");

        // 2.4 rounds to 2, category "2" maps to column 1, and its coefficient -0.5 gives exp(0.1 -
        // 0.5).
        assertEquals(Math.exp(0.1 - 0.5), predict(modeler, 2.4), 1e-12);
        // 2.6 rounds to 3, category "3" maps to column 2, and its coefficient 1.0 gives exp(1.1).
        assertEquals(Math.exp(0.1 + 1.0), predict(modeler, 2.6), 1e-12);
        // an unseen category sets no column
        assertEquals(Math.exp(0.1), predict(modeler, 7), 1e-12);
    }

    @Test
    void marginReadsTheSelectedColumns() throws Exception {
        // Both two-stage modelers share this layout; only the second ends with a one-hot encoder.
        for (String code : new String[] {"TwoStagesRatingTableModeler", "TwoStagesRatingTableModeler2"}) {
            TaskStreams s = new TaskStreams();
            s.out.writeLong(1);
            s.out.writeBoolean(false);
            s.out.writeBoolean(false);
            // Only input column 1 is used, so the 0 in column 0 of the row below is ignored.
            s.ints(1);                       // use_cols
            s.out.writeBoolean(false);
            s.ints();                        // unselected_cols / ordcat_cols
            s.ints(0);                       // col_idx
            s.out.writeInt(1);               // type_idx: one binary column
            s.out.writeShort(0);
            s.out.writeInt(0);               // bin_boundaries
            s.out.writeInt(0);               // no top pairs
            s.out.writeInt(0);               // no uniques
            s.out.writeDouble(0.1);
            s.doubles(2.0);
            // Only the second modeler reads this trailing count, and 0 means it reads no encoder.
            if (code.endsWith("2")) {
                s.out.writeInt(0);           // no one-hot encoder
            }
            s.writeTo(root, "V1", code);
            BaseModeler modeler = (BaseModeler) TaskStreams.build(root, "V1", code, "predict");

            BaseDataStructure out = TaskStreams.row(0);
            // Column 1 holds 5, yet the margin is 0.1 + 2.0 = 2.1, so the binary column enters as
            // 1 rather than 5, and no exp is applied.
            modeler.predict_margin(TaskStreams.row(0, 5), out);
            assertEquals(2.1, out.d.get(0), 1e-12, code);
        }
    }

    private static double predict(TwoStagesRatingTableModeler2 modeler, double v) {
        BaseDataStructure in = new BaseDataStructure();
        in.d = new DenseDoubleArray(1);
        in.d.set(0, v);
        BaseDataStructure out = new BaseDataStructure();
        out.d = new DenseDoubleArray(1);
        modeler.predict(in, out);
        return out.d.get(0);
    }
}

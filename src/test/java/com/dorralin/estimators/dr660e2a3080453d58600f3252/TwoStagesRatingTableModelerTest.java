package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TwoStagesRatingTableModelerTest {

    @TempDir
    Path root;

    @Test
    void marginReadsTheSelectedColumns() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(false);
        s.out.writeBoolean(false);
        s.ints(1);                       // use_cols
        s.out.writeBoolean(false);
        s.ints();                        // unselected_cols
        s.ints(0);                       // col_idx
        s.out.writeInt(1);               // type_idx: one binary column
        s.out.writeShort(0);
        s.out.writeInt(0);               // bin_boundaries
        s.out.writeInt(0);               // no top pairs
        s.out.writeInt(0);               // no uniques
        s.out.writeDouble(0.1);
        s.doubles(2.0);
        s.writeTo(root, "V1", "TwoStagesRatingTableModeler");
        TwoStagesRatingTableModeler modeler =
                (TwoStagesRatingTableModeler) TaskStreams.build(root, "V1", "TwoStagesRatingTableModeler", "predict");

        BaseDataStructure in = TaskStreams.row(0, 5);
        BaseDataStructure out = TaskStreams.row(0);
        modeler.predict_margin(in, out);
        assertEquals(2.1, out.d.get(0), 1e-12);
    }
}

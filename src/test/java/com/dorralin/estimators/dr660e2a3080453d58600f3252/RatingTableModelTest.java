/*
 * Builds a rating table from three resources in a temporary folder: the predictor names, a log
 * maximum and a CSV table with an intercept, a link function and coefficients per bin or category.
 * The model is then built through TaskStreams, and predict is checked on rows that hit a numeric
 * bin, a known category, an unseen category and an empty string. The expected values apply the
 * logit link to the intercept plus the matched coefficients.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RatingTableModelTest {

    @TempDir
    Path root;

    @Test
    void sumsBinnedAndDummyCoefficientsThroughTheLink() throws Exception {
        // The table reads its three resources from the folder named after the class.
        TaskStreams predictors = new TaskStreams();
        // Each predictor name is written as a count followed by the name, once for x1 and once for
        // cat, matching the row layout used by predict below.
        predictors.out.writeInt(1);
        predictors.string("x1");
        predictors.out.writeInt(1);
        predictors.string("cat");
        predictors.writeTo(root, "RatingTableModel", "codegen_input_predictors");
        TaskStreams logMax = new TaskStreams();
        logMax.out.writeDouble(700);
        logMax.writeTo(root, "RatingTableModel", "log_max");
        // The CSV sits in the same model folder that writeTo uses for the two streams above.
        Files.write(root.resolve("dr" + TaskStreams.MODEL_ID + "/RatingTableModel/transparent.csv"), String.join("\n",
                "Intercept: 0.5",
                "Link function: logit",
                "Loss distribution: Binomial",
                "",
                "Feature Name,Type,Transform1,Value1,Coefficient",
                "x1,NUM,Binning,\"(-inf, 1]\",-1.0",
                "x1,NUM,Binning,\"(1, inf)\",1.0",
                "cat,CAT,Dummy,'a',0.25",
                "cat,CAT,Dummy,Missing value,-0.25").getBytes(StandardCharsets.UTF_8));

        RatingTableModel model = (RatingTableModel) TaskStreams.build(root, "V1", "RatingTableModel", "predict");

        // Worked: 0.5 + 1.0 (x1 in (1, inf)) + 0.25 ('a') = 1.75, passed through the logistic
        // function.
        assertEquals(1 / (1 + Math.exp(-1.75)), predict(model, 2.0, "a"), 1e-12);
        // Worked: 0.5 - 1.0 (x1 in (-inf, 1]) = -0.5; the category "b" matches no row, so it adds
        // no coefficient.
        assertEquals(1 / (1 + Math.exp(0.5)), predict(model, 0.5, "b"), 1e-12);
        // An empty string takes the Missing value coefficient: 0.5 - 1.0 - 0.25 = -0.75.
        assertEquals(1 / (1 + Math.exp(0.75)), predict(model, 0.5, ""), 1e-12);
    }

    private static double predict(RatingTableModel model, double x1, String cat) throws Exception {
        BaseDataStructure in = new BaseDataStructure();
        in.d = new DenseDoubleArray(1);
        in.d.set(0, x1);
        in.s = new String[] {cat};
        BaseDataStructure out = new BaseDataStructure();
        out.d = new DenseDoubleArray(1);
        model.predict(in, out);
        return out.d.get(0);
    }
}

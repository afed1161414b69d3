/*
 * Builds transformers from their task codes and pushes single rows through them. Each test writes
 * a TaskStreams parameter stream under the temp root as vertex V1 and reads it back as a
 * Transformer, so the order of the writes is the layout the transformer parses. The transform
 * helper takes an output array the test has sized, and sometimes pre-filled, and returns its
 * values. That lets a test check both the columns a transformer writes and those it must leave
 * alone.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.TaskStreams;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transformers built from their task codes, each reading a stream written in its layout.
 */
class TransformersTest {

    /**
     * JUnit gives each test a fresh directory, so a V1 stream written by one test never reaches
     * another.
     */
    @TempDir
    Path root;

    /**
     * The stream is written and then read back under the same vertex name and code, so the
     * transformer sees exactly what the test wrote.
     */
    private Transformer build(String code, TaskStreams s) throws Exception {
        s.writeTo(root, "V1", code);
        return (Transformer) TaskStreams.build(root, "V1", code, "transform");
    }

    /**
     * Reads every index up to size, so sparse outputs compare as dense arrays with their zeros
     * included.
     */
    private static double[] values(DoubleArray d) {
        double[] v = new double[d.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = d.get(i);
        }
        return v;
    }

    /**
     * The caller picks the output's type and size; the transformer fills it in place, and its
     * values are returned.
     */
    private static double[] transform(Transformer t, BaseDataStructure in, DoubleArray out) throws Exception {
        BaseDataStructure o = new BaseDataStructure();
        o.d = out;
        t.transform(in, o);
        return values(o.d);
    }

    @Test
    void clipperBoundsEachColumnByItsOwnRange() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        // The first array holds each column's lower bound (0, -1) and the second its upper bound
        // (1, 1), so 5 clips to 1 and -3 clips to -1.
        s.doubles(0, -1).doubles(1, 1);
        Transformer clipper = build("Clipper", s);

        assertArrayEquals(new double[] {1, -1}, transform(clipper, TaskStreams.row(5, -3), new DenseDoubleArray(2)));
        // Values already inside their range pass through unchanged.
        assertArrayEquals(new double[] {0.5, 0.25}, transform(clipper, TaskStreams.row(0.5, 0.25), new DenseDoubleArray(2)));
    }

    @Test
    void standardScalerSubtractsMeanThenDividesByStd() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(true);
        s.out.writeBoolean(true);
        // The means are 1 and 2 and the standard deviations 2 and 4: (3 - 1) / 2 = 1 and (10 - 2)
        // / 4 = 2.
        s.doubles(1, 2).doubles(2, 4);
        Transformer scaler = build("StandardScaler", s);

        assertArrayEquals(new double[] {1, 2}, transform(scaler, TaskStreams.row(3, 10), new DenseDoubleArray(2)));
    }

    @Test
    void textVectorizerCountsVocabularyNgramsThenWeightsAndNormalises() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(false);      // single_precision
        s.out.writeInt(0);              // in_idx
        s.out.writeInt(1);              // out_idx: after one column of another feature
        s.out.writeBoolean(true);       // lowercase
        s.out.writeBoolean(false);      // binary
        s.out.writeInt(1);
        s.out.writeInt(2);              // word uni- and bigrams
        s.out.writeShort(2);            // L2
        s.out.writeBoolean(false);      // sublinear_tf
        s.out.writeBoolean(false);      // non_negative
        s.out.writeInt(4);              // n_features
        s.out.writeShort(0);            // words
        s.out.writeBoolean(false);      // vocabulary, no hashing
        s.out.writeBoolean(false);      // use_cpp
        s.out.writeBoolean(true);
        s.doubles(1, 2, 1, 1);          // idf
        s.out.writeBoolean(false);
        s.out.writeBoolean(false);
        s.out.writeInt(4);
        // Each vocabulary token is followed by its index within the vectorizer's own columns,
        // which starts at out_idx.
        for (String token : new String[] {"red", "car", "red car", "nan"}) {
            s.string(token);
            s.out.writeInt(token.equals("red") ? 0 : token.equals("car") ? 1 : token.equals("red car") ? 2 : 3);
        }
        s.out.writeInt(0);              // no stopwords
        Transformer vectorizer = build("TextVectorizer", s);

        BaseDataStructure in = new BaseDataStructure();
        // Lowercasing makes "Red" and "red" one token, so red counts 2.
        in.s = new String[] {"Red red car"};
        SparseDoubleArray out = new SparseDoubleArray(5);
        // Column 0 stands for the other feature ahead of out_idx, and its 7 must survive the
        // transform.
        out.set(0, 7.0);
        // counts red 2, car 1, "red car" 1; idf gives 2, 2, 1; L2 norm 3
        assertArrayEquals(new double[] {7, 2 / 3.0, 2 / 3.0, 1 / 3.0, 0}, transform(vectorizer, in, out), 1e-12);

        // An empty text scores only the "nan" entry, index 3, which lands in column 4 after the
        // offset of 1 and has L2 weight 1.
        in.s = new String[] {""};
        assertArrayEquals(new double[] {0, 0, 0, 0, 1}, transform(vectorizer, in, new SparseDoubleArray(5)), 1e-12);
    }

    @Test
    void baselineExtractorAddsTheRiditOfTheNaivePrediction() throws Exception {
        TaskStreams s = new TaskStreams();
        s.out.writeLong(1);
        s.out.writeBoolean(false);
        s.string("feature").string("ridit");
        s.out.writeBoolean(true);
        s.string("naive");
        s.out.writeInt(1);
        s.string("naive").out.writeDouble(5);   // median
        s.out.writeInt(1);
        s.string("naive");
        // RDT5: training values 1, 2, 4 with P(X <= v) = 0.25, 0.75, 1
        s.out.writeLong(1);
        s.out.writeInt(1);
        // Three training values, then their cumulative probabilities in matching order.
        s.doubles(1, 2, 4).doubles(0.25, 0.75, 1);
        s.out.writeInt(0);                       // no scales
        s.out.writeInt(1);
        // This name is the key under which each input's naive_prediction map is read below.
        s.string("naive_predictions");
        s.out.writeInt(1);
        s.string("naive");
        Transformer extractor = build("BaselineExtractor", s);

        // a training value gets half its own mass, others the mass below; NaN becomes the median 5
        for (double[] naiveAndRidit : new double[][] {{2, 0.5}, {3, 0.75}, {0, 0}, {Double.NaN, 1}}) {
            // The input's 9 must come through in column 0, with the ridit written after it in
            // column 1.
            BaseDataStructure in = TaskStreams.row(9);
            in.naive_prediction = new HashMap<>();
            // For 2, the mass below is 0.25 and its own mass is 0.75 - 0.25 = 0.5, so 0.25 + 0.25
            // = 0.5. 3 lies between 2 and 4, so it gets 0.75. 0 is below every value, so it gets
            // 0. NaN becomes 5, above all values, so it gets 1.
            in.naive_prediction.put("naive_predictions", naiveAndRidit[0]);
            assertArrayEquals(new double[] {9, naiveAndRidit[1]}, transform(extractor, in, new DenseDoubleArray(2)), 1e-12);
        }
    }
}

/*
 * Tests DataPreprocessor in two ways: once through a blueprint whose DP1 vertex feeds a linear
 * model, and directly, by building its three parameter streams (conversions, transformations,
 * assignments) by hand. run copies the given doubles and strings into an input row, sizes the
 * output row and calls transform. stream serialises longs, ints and strings in the big-endian
 * layout the preprocessor reads.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.dr660e2a3080453d58600f3252.BlueprintFacadeModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DataPreprocessorTest {

    @Test
    void blueprintWithDp1VertexScoresConvertedInputs() throws Exception {
        // DP1 converts rate "P" and day "D" (yyyy-MM-dd) and feeds [day, x, rate] to a Linear
        // model with coefficients [1, 10, 100] and intercept 0.5.
        String bp = Paths.get(getClass().getResource("/dpmodel/dr660e2a3080453d58600f3252/bp.json").toURI()).toString();
        IRegressionPredictor predictor = BlueprintFacadeModel.loadFromFilesystem(bp);
        Map<String, Object> row = new HashMap<>();
        row.put("x", 2.0);
        row.put("rate", "45%");
        row.put("day", "2020-01-02");
        row.put("cat", "a");
        // 2020-01-02 is day 737426 counted from 0001-01-01 as day 1.
        assertEquals(737426 + 10 * 2.0 + 100 * 45.0 + 0.5, predictor.score(row), 1e-9);
    }

    @Test
    void eachConversionKindGivesItsNumber() throws Exception {
        // One code per raw value; the expected output shows "" and "N" on "7%" giving NaN, while
        // "N" on "1.5" gives 1.5.
        String[] codes = {"", "N", "N", "P", "L", "$", "$__", "$__.", "$__,", "D"};
        String[] raw = {"abc", "1.5", "7%", "12.5%", "5'10\"", "$1,234.56", "¥1.234", "$1,234.56", "€1.234,56",
                "1970-01-02 00:01"};
        // Conversion stream: a long 1, the count, each code in turn, with the date format written
        // after the "D" code it belongs to.
        Object[] conversions = new Object[codes.length + 3];
        conversions[0] = 1L;
        conversions[1] = codes.length;
        for (int i = 0; i < codes.length; i++) {
            conversions[i + 2] = codes[i];
        }
        conversions[codes.length + 2] = "yyyy-MM-dd HH:mm";
        // Assignment stream: a long 1, the count of double outputs and the value index for each,
        // then the count of string outputs, here 0.
        Object[] assignments = new Object[codes.length + 3];
        assignments[0] = 1L;
        assignments[1] = codes.length;
        for (int i = 0; i < codes.length; i++) {
            assignments[i + 2] = i;
        }
        assignments[codes.length + 2] = 0;

        // No doubles go in, so the values are just the ten converted strings; the transformation
        // stream has a count of 0.
        BaseDataStructure out = run(raw, new double[0], codes.length, 0,
                stream(conversions), stream(1L, 0), stream(assignments));

        // "1970-01-02 00:01" with minutes in the format gives seconds since the epoch: 86400 + 60
        // = 86460.
        assertArrayEquals(new double[] {Double.NaN, 1.5, Double.NaN, 12.5, 70.0, 1234.56, 1234.0, 1234.56, 1234.56,
                86460.0}, ((DenseDoubleArray) out.d).getData(), 1e-9);
    }

    @Test
    void derivedFeaturesAreComputedAndAssignedToTheirPositions() throws Exception {
        // Values: 0 x, 1 cat, 2 start (date), 3 end (date with time), 4 duration, 5 interaction.
        DRDataInputStream conversions = stream(1L, 3, "", "D", "yyyy-MM-dd", "D", "yyyy-MM-dd HH:mm");
        // Each entry is a code followed by its arguments; the first uses values 3 and 2 with unit
        // DAY to make value 4, and the second joins values 1 and 0 with "_" to make value 5.
        DRDataInputStream transformations = stream(1L, 2, 997, 3, 2, "DAY", 850, 1, 0, "_");
        // Doubles take values 4 and 0 (duration 3 and x 3.0); strings take values 5, 1 and 0.
        DRDataInputStream assignments = stream(1L, 2, 4, 0, 3, 5, 1, 0);

        // The one input double becomes value 0, and the three strings become values 1 to 3,
        // converted with the codes "", "D" and "D".
        BaseDataStructure out = run(new String[] {"a", "2020-02-27", "2020-03-01 12:00"}, new double[] {3.0},
                2, 3, conversions, transformations, assignments);

        // From Feb 27 to Mar 1 12:00 in 2020 is 3.5 days, floored to 3.
        assertArrayEquals(new double[] {3.0, 3.0}, ((DenseDoubleArray) out.d).getData(), 0.0);
        // Worked: cat "a" joined with x 3.0 gives "a_3", and x in a string slot is written as "3"
        // with no decimal part.
        assertArrayEquals(new String[] {"a_3", "a", "3"}, out.s);
    }

    private static BaseDataStructure run(String[] s, double[] d, int outDoubles, int outStrings,
                                         DRDataInputStream conversions, DRDataInputStream transformations,
                                         DRDataInputStream assignments) throws Exception {
        // The constructor reads all three streams, so each one must be complete when it is passed
        // in.
        DataPreprocessor dp = new DataPreprocessor(conversions, transformations, assignments);
        BaseDataStructure in = new BaseDataStructure();
        in.d = new DenseDoubleArray(d.length);
        for (int i = 0; i < d.length; i++) {
            in.d.set(i, d[i]);
        }
        in.s = s;
        // The caller sizes the output arrays, and transform writes into them at the assigned
        // indexes.
        BaseDataStructure out = new BaseDataStructure();
        out.d = new DenseDoubleArray(outDoubles);
        out.s = new String[outStrings];
        dp.transform(in, out);
        return out;
    }

    /**
     * Writes longs, ints and strings (int UTF-8 length + bytes) in order.
     */
    private static DRDataInputStream stream(Object... items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (Object item : items) {
            // A Long is written as 8 bytes and an Integer as 4; anything else is cast to String,
            // so any other type throws ClassCastException.
            if (item instanceof Long) {
                dos.writeLong((Long) item);
            } else if (item instanceof Integer) {
                dos.writeInt((Integer) item);
            } else {
                byte[] utf8 = ((String) item).getBytes(StandardCharsets.UTF_8);
                dos.writeInt(utf8.length);
                dos.write(utf8);
            }
        }
        // The whole stream is buffered before DataPreprocessor starts reading it.
        return new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}

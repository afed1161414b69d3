package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Self-check of a blueprint: scores the validation rows recorded beside the config and compares
 * each score with the one recorded when the model was made.
 *
 * The options are strings, as they come from the command line.
 */
public class CheckBluePrint {
    /**
     * Recorded rows, next to bp.json: an int row count, then each row in the format of
     * {@link VertexInput#readFromStream(DRDataInputStream)}.
     */
    public static final String VALIDATION_INPUT = "validation_input";

    /**
     * Expected scores, next to bp.json: each row's score in the format of
     * {@link VertexOutput#writeToStream(java.io.DataOutputStream, Object)}.
     */
    public static final String VALIDATION_OUTPUT = "validation_output";

    /**
     * Classpath path of the blueprint config, for example "/dr&lt;id&gt;/bp.json".
     */
    public String configPath;

    /**
     * "true" runs the vertices of one level concurrently.
     */
    public String isConcurrentMode;

    /**
     * Read by no code: the check has no debug output.
     */
    public String isDebug;

    /**
     * Throws when the check data cannot be read or when a row's score differs from the recorded
     * one, so a command-line run ends with a non-zero exit.
     */
    public static void run(CheckBluePrint checkBluePrint) {
        int mismatches;
        // dir keeps the trailing slash. For example, "/dr<id>/bp.json" gives "/dr<id>/".
        String dir = checkBluePrint.configPath.substring(0, checkBluePrint.configPath.lastIndexOf('/') + 1);
        // The try block closes both streams, also when building the facade or scoring throws.
        try (InputStream rows = getResource(dir + VALIDATION_INPUT);
             InputStream scores = getResource(dir + VALIDATION_OUTPUT)) {
            // The facade is built only after both check files have been found.
            BluePrintFacade<Object, Object> facade = BluePrintFacade.create(
                    checkBluePrint.configPath, Boolean.parseBoolean(checkBluePrint.isConcurrentMode));
            mismatches = check(facade, rows, scores, System.out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The failure is thrown only after both streams are closed and every row has been checked.
        if (mismatches > 0) {
            throw new IllegalStateException(String.format("Blueprint check failed: %d row(s) do not match", mismatches));
        }
    }

    /**
     * Scores every recorded row, prints each mismatch and the totals, and returns the number of
     * mismatching rows.
     */
    static <InputT, OutputT> int check(BluePrintFacade<InputT, OutputT> facade, InputStream rows, InputStream scores, PrintStream out) throws IOException {
        DRDataInputStream rowsStream = new DRDataInputStream(rows);
        DataInputStream scoresStream = new DataInputStream(scores);

        // Only the input file holds a row count. The scores file is read in step with it, one
        // score per row.
        int rowsCount = rowsStream.readInt();
        int mismatches = 0;
        for (int i = 0; i < rowsCount; i++) {
            // The actual score is computed first because its type and labels decide how the
            // expected score is read.
            OutputT actual = facade.scoreNotThreadSafe(facade.readInputFromStream(rowsStream));
            OutputT expected = readExpected(actual, scoresStream);
            try {
                // checkEquality reports a mismatch by throwing. Any RuntimeException counts as one
                // mismatch, and the loop goes on to the next row.
                facade.checkEquality(expected, actual);
            } catch (RuntimeException e) {
                mismatches++;
                out.printf("Row %d (recorded != scored): %s%n", i, e.getMessage().trim());
            }
        }

        out.printf("Checked %d rows: %d matching, %d mismatching%n", rowsCount, rowsCount - mismatches, mismatches);
        return mismatches;
    }

    /**
     * Reads back what the output's writeToStream wrote for a score shaped like actual. Only the
     * written entries are filled, and checkEquality compares the entries of its first argument.
     */
    @SuppressWarnings("unchecked")
    private static <OutputT> OutputT readExpected(OutputT actual, DataInputStream dis) throws IOException {
        if (actual instanceof Double) {
            return (OutputT) Double.valueOf(dis.readDouble());
        }
        if (actual instanceof Map) {
            // Two labels are written as the first label's value only, other sizes as every value
            // in label order.
            Map<String, ?> actualMap = (Map<String, ?>) actual;
            Map<String, Double> expected = new LinkedHashMap<>();
            for (String label : actualMap.keySet()) {
                expected.put(label, dis.readDouble());
                if (actualMap.size() == 2) {
                    break;
                }
            }
            return (OutputT) expected;
        }
        // Only Double and Map scores have a recorded format. Any other type stops the check.
        throw new UnsupportedOperationException("No recorded score format for " + actual.getClass().getName());
    }

    private static InputStream getResource(String path) throws IOException {
        // A path that starts with "/" is resolved from the classpath root, not from this class's
        // package.
        InputStream is = CheckBluePrint.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("Check data not found on the classpath: " + path);
        }
        return is;
    }
}

/*
 * Runs the blueprint check on the bundled model: once through DRModel.main, which must finish
 * without throwing, and once through CheckBluePrint.check with one recorded score altered, so that
 * exactly one mismatch is reported. A missing configuration path must make run throw instead of
 * passing quietly.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.prediction.dr660e2a3080453d58600f3252.DRModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class CheckBluePrintTest {

    private static final String DIR = "/dr660e2a3080453d58600f3252/";

    @Test
    void bundledModelMatchesItsRecordedScores() {
        DRModel.main(new String[0]);
    }

    @Test
    void changedRecordedScoreIsReported() throws IOException {
        BluePrintFacade<Object, Object> facade = BluePrintFacade.create(DRModel.CONFIG_PATH, false);
        byte[] scores;
        try (InputStream is = getClass().getResourceAsStream(DIR + CheckBluePrint.VALIDATION_OUTPUT)) {
            scores = is.readAllBytes();
        }
        // Binary classification records one double per row: change the third row's.
        ByteBuffer.wrap(scores).putDouble(16, ByteBuffer.wrap(scores).getDouble(16) + 0.1);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        int mismatches;
        try (InputStream rows = getClass().getResourceAsStream(DIR + CheckBluePrint.VALIDATION_INPUT)) {
            // check returns the number of mismatching rows and prints its report to the given
            // stream, which autoflushes so the text can be read back.
            mismatches = CheckBluePrint.check(facade, rows, new ByteArrayInputStream(scores), new PrintStream(printed, true));
        }

        assertEquals(1, mismatches);
        assertTrue(printed.toString().contains("Row 2 (recorded != scored): Doubles value mismatch for the label[1]"), printed.toString());
        assertTrue(printed.toString().contains("Checked 12 rows: 11 matching, 1 mismatching"), printed.toString());
    }

    @Test
    void missingCheckDataFailsTheRun() {
        CheckBluePrint checkBluePrint = new CheckBluePrint();
        // No model exists at this path, so loading the check data fails.
        checkBluePrint.configPath = "/no-such-model/bp.json";
        checkBluePrint.isConcurrentMode = "false";

        assertThrows(UncheckedIOException.class, () -> CheckBluePrint.run(checkBluePrint));
    }
}

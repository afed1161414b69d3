/*
 * Checks how FeatureExtractor turns a caller's map or list into a Row, with numeric features
 * filling d in declared order and string features filling s. The first test covers keys that match
 * a feature only after name sanitizing, values read as missing labels (NaN in d, an empty string
 * in s) and keys that match no feature. It also checks the constructor flag under which "inf"
 * becomes infinity. The second test covers three rejections: an absent column, a number in a
 * string column, and two keys that sanitize to the same name.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.prediction.Row;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the predictors rest on when they turn a caller's row into a Row.
 */
class FeatureExtractorTest {

    /**
     * Both tests share this extractor: in_come then age fill Row.d in that order, and plan is the
     * only entry of Row.s.
     */
    private final FeatureExtractor extractor =
            new FeatureExtractor(new String[]{"in_come", "age"}, new String[]{"plan"});

    @Test
    void columnNamesAreSanitizedAndMissingLabelsBecomeNaN() {
        Map<String, Object> row = new HashMap<>();
        // The hyphenated key reaches in_come only through sanitizing, and "N/A" counts as a
        // missing label, hence NaN in d[0].
        row.put("in-come", "N/A");
        row.put("age", "41");
        // A null string value comes back as an empty string rather than null.
        row.put("plan", null);
        // A key that matches no feature is ignored and raises no error.
        row.put("not a feature", 7);
        Row features = extractor.extractFeatures(row);
        assertTrue(Double.isNaN(features.d[0]));
        assertEquals(41.0, features.d[1]);
        assertArrayEquals(new String[]{""}, features.s);

        // "inf" is a missing label by default; the generic predictor's extractor reads it as infinity
        assertTrue(Double.isNaN(extractor.extractFeatures(Arrays.asList("inf", 1, "a")).d[0]));
        // A list row is matched by position, so the single "inf" here lands in in_come.
        FeatureExtractor infinite = new FeatureExtractor(new String[]{"in_come"}, new String[0], false);
        assertEquals(Double.POSITIVE_INFINITY, infinite.extractFeatures(Arrays.asList("inf")).d[0]);
    }

    @Test
    void missingColumnsNumbersInStringColumnsAndClashingNamesAreRejected() {
        Map<String, Object> row = new HashMap<>();
        row.put("age", 1);
        row.put("plan", "basic");
        // Only in_come is absent, and the message names it in brackets.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> extractor.extractFeatures(row));
        assertEquals("Could not find values of the features [in_come].", missing.getMessage());

        row.put("in_come", 2);
        // With in_come now present, the failure moves to the integer in the string column plan.
        row.put("plan", 3);
        IllegalArgumentException number = assertThrows(IllegalArgumentException.class,
                () -> extractor.extractFeatures(row));
        assertTrue(number.getMessage().startsWith("Feature [plan] expected to be String"), number.getMessage());

        row.put("plan", "basic");
        // With plan valid again, "in.come" and "in_come" both sanitize to in_come, and that clash
        // is rejected.
        row.put("in.come", 4);
        IllegalArgumentException clash = assertThrows(IllegalArgumentException.class,
                () -> extractor.extractFeatures(row));
        assertTrue(clash.getMessage().endsWith("as both pre-processed to [in_come]."), clash.getMessage());
    }
}

/*
 * Checks how ValidationUtils.validatePredictions accepts predictions given per row as maps, lists
 * or numbers, turns each into lists of doubles in one class order, and records the rows that hold
 * NaN. It also checks that mismatched class sets, wrong lengths, mixed shapes, non-numbers,
 * miscounted association ids and bad parameters are rejected with DRApiException.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ValidationUtilsTest {

    @Test
    void predictionShapesAreNormalisedAndNaNRowsListed() throws Exception {
        // Maps per row: class names from the keys, probabilities in that order.
        ValidationUtils.ValidatedInput maps = ValidationUtils.validatePredictions(
                Arrays.asList(probs("a", 0.7, "b", 0.3), probs("b", 0.4, "a", null)), null);
        // Class names follow the key order of the first row.
        assertEquals(Arrays.asList("a", "b"), maps.getClassNames());
        // The second row is reordered to a, b, and its null becomes NaN.
        assertEquals(Arrays.asList(Arrays.asList(0.7, 0.3), Arrays.asList(Double.NaN, 0.4)), maps.getPredictions());
        // Row 1 holds a NaN, so it is the only index listed.
        assertEquals(Collections.singletonList(1), maps.getNanPredictionIndexes());

        // Lists per row with class names.
        ValidationUtils.ValidatedInput lists = ValidationUtils.validatePredictions(
                Collections.singletonList(Arrays.asList(0.2, 0.8)), Arrays.asList("x", "y"));
        assertEquals(Collections.singletonList(Arrays.asList(0.2, 0.8)), lists.getPredictions());

        // Numbers per row: nulls and NaNs are NaN rows, in ascending order.
        ValidationUtils.ValidatedInput numbers = ValidationUtils.validatePredictions(
                Arrays.asList(null, 2, Double.NaN, 4.5f), null);
        // null becomes NaN, the integer 2 becomes 2.0 and the float 4.5f becomes 4.5.
        assertEquals(Arrays.asList(Double.NaN, 2.0, Double.NaN, 4.5), numbers.getPredictions());
        assertEquals(Arrays.asList(0, 2), numbers.getNanPredictionIndexes());
    }

    @Test
    void wrongShapesAreRejected() {
        // a row with another class
        assertThrows(DRApiException.class, () -> ValidationUtils.validatePredictions(
                Arrays.asList(probs("a", 0.5, "b", 0.5), probs("a", 0.5, "c", 0.5)), null));
        // lists without class names, or of another length
        assertThrows(DRApiException.class, () -> ValidationUtils.validatePredictions(
                Collections.singletonList(Arrays.asList(0.5, 0.5)), null));
        // Two values per row cannot match three class names.
        assertThrows(DRApiException.class, () -> ValidationUtils.validatePredictions(
                Collections.singletonList(Arrays.asList(0.5, 0.5)), Arrays.asList("a", "b", "c")));
        // mixed shapes and non-numbers
        assertThrows(DRApiException.class, () -> ValidationUtils.validatePredictions(
                Arrays.asList(1.0, probs("a", 0.5, "b", 0.5)), null));
        // A numeric string is rejected, not parsed.
        assertThrows(DRApiException.class, () -> ValidationUtils.validatePredictions(
                Collections.singletonList("1.0"), null));

        // Two association ids for three rows.
        assertThrows(DRApiException.class, () -> ValidationUtils.validateAssociationIds(Arrays.asList("1", "2"), 3));
        assertThrows(DRApiException.class, () -> ValidationUtils.validateParameter(null, "row index", 1));
        assertThrows(DRApiException.class,
                     () -> ValidationUtils.validateParameter(Arrays.asList(1, 2), "row index", 1));
    }

    /**
     * LinkedHashMap keeps insertion order, which the derived class order depends on.
     */
    private static Map<String, Object> probs(String c1, Object p1, String c2, Object p2) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(c1, p1);
        row.put(c2, p2);
        return row;
    }
}

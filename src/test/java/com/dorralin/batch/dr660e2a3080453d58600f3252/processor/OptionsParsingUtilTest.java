/*
 * Checks that OptionsParsingUtil turns --name=value arguments into CsvOption keys with typed
 * values.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class OptionsParsingUtilTest {

    @Test
    void parsesTypedValuesAndFlags() {
        // Values arrive as Integer, Boolean, Double, Character or Set depending on the option; a
        // bare flag means true, and the second chunk_size, 20, wins.
        Map<CsvOption, Object> options = OptionsParsingUtil.parseOptions(
                "--input=a.csv", "--chunk_size=10", "--with_explanations", "--threshold_low=0.25",
                "--delimiter=;", "--passthrough_columns=id,name", "--chunk_size=20");

        assertEquals("a.csv", options.get(CsvOption.INPUT));
        assertEquals(20, options.get(CsvOption.CHUNK_SIZE));
        assertEquals(Boolean.TRUE, options.get(CsvOption.WITH_EXPLANATIONS));
        assertEquals(0.25, options.get(CsvOption.THRESHOLD_LOW));
        assertEquals(';', options.get(CsvOption.DELIMITER));
        assertEquals(Set.of("id", "name"), options.get(CsvOption.PASSTHROUGH_COLUMNS));
    }

    @Test
    void keepsEqualsSignsInsideTheValue() {
        // Only the first = splits the name from the value, so later ones stay in the path.
        Map<CsvOption, Object> options = OptionsParsingUtil.parseOptions("--input=runs/day=1.csv");

        assertEquals("runs/day=1.csv", options.get(CsvOption.INPUT));
    }
}

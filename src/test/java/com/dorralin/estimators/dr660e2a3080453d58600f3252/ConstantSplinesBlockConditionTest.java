/*
 * Checks that a bin label ending in the NA-default marker matches a missing value as well as
 * values inside its interval, scoring 1 for a match and 0 otherwise.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConstantSplinesBlockConditionTest {

    @Test
    void naDefaultBinTakesMissingAndItsInterval() throws Exception {
        ConstantSplinesBlockCondition condition = new ConstantSplinesBlockCondition("(1, 2] (default for NA)");
        assertEquals(1, condition.value(Double.NaN));
        assertEquals(1, condition.value(1.5));
        // 3 lies above the closed upper end 2 of (1, 2], so it misses the bin.
        assertEquals(0, condition.value(3));
    }
}

/*
 * Checks how a row-based TTSBaseEstimator maps dates to indexes on its common grid, and that only
 * the extending call grows the grid, while the list passed in stays unchanged.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRArrayList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TTSBaseEstimatorTest {

    @Test
    void rowIndexExtendsTheGridWithLaterDates() {
        // An empty readParameters lets the estimator be built without a parameter stream.
        TTSBaseEstimator estimator = new TTSBaseEstimator() {
            @Override
            public void readParameters(DRDataInputStream dis) {
            }
        };
        DRList<Long> grid = new DRArrayList<>(List.of(10L, 20L, 30L));
        estimator.set_this_common_grid(grid);
        estimator.is_row_based = true;

        DRList<Long> dates = new DRArrayList<>(List.of(10L, 25L, 5L, 50L, 40L, 50L));
        // Worked: 10 maps to 0, 25 to 1 (the slot of 20), 5 clamps to 0, and 40 and 50 get 3 and
        // 4, as if the grid ran on with them, yet the grid itself is not extended.
        assertEquals(List.of(0L, 1L, 0L, 4L, 3L, 4L), estimator._get_date_index(dates, false));
        assertEquals(List.of(10L, 20L, 30L), estimator.this_common_grid());

        // With true, 40 and 50 are appended once each, although 50 occurs twice in the input.
        estimator._get_date_index(dates, true);
        assertEquals(List.of(10L, 20L, 30L, 40L, 50L), estimator.this_common_grid());
        // The estimator extends its own list, not the one handed to set_this_common_grid.
        assertEquals(List.of(10L, 20L, 30L), grid);
    }
}

/*
 * Serves as the base for time-series estimators that turn timestamps into integer positions on a
 * date grid. Each thread keeps its own grid: callers set it with set_this_common_grid before
 * indexing and may clear it with remove_this_common_grid, while init_common_grid is a separate
 * public field. _get_date_index sends row-based or internally regularized data to _get_row_index,
 * which can append later dates to the grid and then bins every date against it. The single-row
 * predict returns 0.0.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.numpy.NP;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRArrayList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRLogger;

public abstract class TTSBaseEstimator extends BaseEstimator {

    protected DRLogger log = DRLogger.getInstance();
    public boolean exponential_trend;
    public boolean tts_periodicity;
    public DRList<Long> init_common_grid;
    /**
     * A thread that never called set_this_common_grid reads null here, and _get_row_index then
     * fails when it calls last() on it.
     */
    private transient ThreadLocal<DRList<Long>> threadLocal_common_grid = new ThreadLocal<>();

    public DRList<Long> this_common_grid() {
        return threadLocal_common_grid.get();
    }

    public void set_this_common_grid(DRList<Long> common_grid) {
        threadLocal_common_grid.set(common_grid);
    }

    public void remove_this_common_grid() {
        threadLocal_common_grid.remove();
    }

    public Tuple<Integer, DRTimeUnit> time_step;
    public String dateFormat;
    public boolean is_row_based;
    public boolean internal_reg;

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return 0.0;
    }

    /**
     * The cast to long drops any fractional part before TimeUtils converts the value using
     * dateFormat.
     */
    protected long getTimeStamp(double timestamp) {
        return TimeUtils.toMilliseconds((long) timestamp, dateFormat);
    }

    /**
     * map dates to indexes
     */
    protected DRList<Long> _get_date_index(DRList<Long> x_dates) {
        return _get_date_index(x_dates, true);
    }

    /**
     * With update_grid false, the indexes are computed against an extended copy of the grid, but
     * the thread's stored grid is left unchanged.
     */
    protected DRList<Long> _get_date_index(DRList<Long> x_dates, boolean update_grid) {
        if (is_row_based || internal_reg) {
            return _get_row_index(x_dates, update_grid);
        } else {
            return _get_regular_index(x_dates);
        }
    }

    protected DRList<Long> _get_regular_index(DRList<Long> x_dates) {
        Long end = this_common_grid().last();
        Long end_x = x_dates.max();

        if (end < end_x) {
        }
        throw new IllegalArgumentException("_get_regular_index not implmemented yet");
    }

    protected DRList<Long> _get_row_index(DRList<Long> x_dates, boolean update_grid) {
        log.log("\tSTART _get_row_index");

        log.logPythonTimeUnit("x_dates", x_dates);

        log.logPythonTimeUnit("this.common_grid", this_common_grid());
        log.logDates("this.common_grid: (format)", this_common_grid());

        long end = this_common_grid().last();
        long end_x = x_dates.max();

        // Digitize always runs against this copy or the appended grid below, never against the
        // stored list itself.
        DRList<Long> temp_common_grid = new DRArrayList<>(this_common_grid());

        // For example, with a grid [10, 20, 30] and dates [25, 40, 40, 35], the end 30 is below
        // 40, so the unique values among 40, 40 and 35 are appended to the grid before binning.
        if (end < end_x) {
            // append the common_grid and recalculate
            DRList<Long> filteredByMask = NP.filter(x_dates, a -> a > end);
            DRList<Long> uniques = NP.unique(filteredByMask);
            log.logPythonTimeUnit("uniques", uniques);
            temp_common_grid = NP.append(this_common_grid(), uniques);
            if (update_grid) {
                log.logPythonTimeUnit("Before update common_grid: ", this_common_grid());
                set_this_common_grid(temp_common_grid);
                log.logPythonTimeUnit("After update common_grid", this_common_grid());
            }
        }

        log.logPythonTimeUnit("NP.digitize x_dates:", x_dates);
        log.logPythonTimeUnit("NP.digitize temp_common_grid: ", temp_common_grid);

        log.logDates("NP.digitize x_dates: (format)", x_dates);
        log.logDates("NP.digitize temp_common_grid (format): ", temp_common_grid);

        DRList<Long> index = NP.digitize(x_dates, temp_common_grid);

        // Lowers every nonzero bin number by one, so 3 becomes 2, and both 0 and 1 become 0.
        index.replaceAll(a -> (a == 0) ? 0 : a - 1);
        log.log("index:" + index);

        log.log("\tEND _get_row_index");

        return index;
    }
}

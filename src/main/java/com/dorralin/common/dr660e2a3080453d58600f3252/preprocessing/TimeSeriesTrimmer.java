/*
 * Cuts each time series down to the rows around its forecast point, which is the last row whose
 * target is not null. Rows before that point are kept while they stay within the second element of
 * the feature derivation window, and rows after it while they stay within the second element of
 * the forecast window. With no forecast window, the trailing rows with null targets are kept
 * instead. Distances are counted in rows, or, once isTimeBase is set on the Builder, as time spans
 * from the forecast row's date. trim splits the input into runs of adjacent rows sharing a series
 * id and trims each run on its own.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class TimeSeriesTrimmer<T> {
    private final Function<T, Object> getTarget;
    private final Function<T, String> getDate;
    private final Function<T, String> getSeriesId;
    private final int[] fdw;
    private final int[] fw;
    private final String format;
    private final DRTimeUnit timeUnit;
    private final boolean isTimeBase;

    public static class Builder<T> {
        private final Function<T, Object> getTarget;
        //feature derivation window
        private final int[] fdw;
        //forecast window
        private int[] fw;
        private boolean isTimeBase;
        //required if fd parameters are time parameters, otherwise undefined
        private Function<T, String> getDate;
        private String format;
        private DRTimeUnit timeUnit;

        private Function<T, String> getSeriesId;

        public Builder(Function<T, Object> getTarget, int[] fdw) {
            if (getTarget == null || fdw == null) {
                throw new IllegalArgumentException("getTarget or fdw can't be null");
            }
            this.getTarget = getTarget;
            this.fdw = fdw;
        }

        public Builder<T> seriesIdProvider(Function<T, String> getSeriesId) {
            this.getSeriesId = getSeriesId;
            return this;
        }

        public Builder<T> fw(int[] fw) {
            this.fw = fw;
            return this;
        }

        /**
         * Switches distances from row counts to time: getDate and format must yield a parsable
         * date for every row, and timeUnit scales the window bounds.
         */
        public Builder<T> isTimeBase(Function<T, String> getDate, String format, DRTimeUnit timeUnit) {
            this.getDate = getDate;
            this.isTimeBase = true;
            this.format = format;
            this.timeUnit = timeUnit;
            return this;
        }

        public TimeSeriesTrimmer<T> build() {
            return new TimeSeriesTrimmer<T>(this);
        }
    }

    private TimeSeriesTrimmer(Builder<T> builder) {
        this.format = builder.format;
        this.timeUnit = builder.timeUnit;
        this.getTarget = builder.getTarget;
        this.getDate = builder.getDate;
        this.getSeriesId = builder.getSeriesId;
        this.fdw = builder.fdw;
        this.fw = builder.fw;
        this.isTimeBase = builder.isTimeBase;
    }

    /**
     * Rows of one series must be adjacent; an id that returns after a different one starts a new
     * run trimmed separately. Without a series id getter the whole list is one series, so an empty
     * list throws; with a getter an empty list gives an empty result.
     */
    public ArrayList<T> trim(ArrayList<T> inputs) {
        if (getSeriesId == null) {
            return trimSingleTimeSeries(inputs);
        }
        ArrayList<T> results = new ArrayList<>();
        String previousSeriesId = null;
        ArrayList<T> singleSeries = new ArrayList<>();

        for (T row : inputs) {
            String seriesId = getSeriesId.apply(row);
            if (previousSeriesId == null) {
                previousSeriesId = seriesId;
                singleSeries.add(row);
            } else if (previousSeriesId.equals(seriesId)) {
                singleSeries.add(row);
            } else {
                results.addAll(trimSingleTimeSeries(singleSeries));

                // addAll has already copied the trimmed rows into results, so the buffer can be
                // reused for the next run.
                singleSeries.clear();
                previousSeriesId = seriesId;
                singleSeries.add(row);
            }
        }

        if (!singleSeries.isEmpty()) {
            results.addAll(trimSingleTimeSeries(singleSeries));
        }
        return results;
    }

    /**
     * Returns rows in input order: the window before the forecast row, the forecast row, then
     * either the trailing null-target rows (fw null) or the forward window (fw set); throws when
     * every target is null.
     */
    private ArrayList<T> trimSingleTimeSeries(ArrayList<T> inputs) {
        ArrayList<T> results = new ArrayList<>();
        //we start from the end of series
        int forecastPointIndex = -1;
        T element = null;
        // Scanning backward makes the first non-null target the latest one; null-target rows met
        // before it are collected newest first.
        for (int index = inputs.size() - 1; index >= 0; index--) {
            element = inputs.get(index);
            Object target = getTarget.apply(element);
            if (fw == null && target == null) {
                //all rows starting from the end with target == null should be included
                results.add(element);
            }
            if (target != null) {
                //stop early as we need the first row with target
                forecastPointIndex = index;
                break;
            }
        }

        if (forecastPointIndex < 0) {
            throw new IllegalArgumentException("There is no element in the list with not null argument");
        }

        element = inputs.get(forecastPointIndex);
        results.add(element);
        // Stays -1 for row-based windows, where fillWithValid does not read it.
        long forecastPoint = -1;

        if (isTimeBase) {
            forecastPoint = TimeUtils.toMilliseconds(getDate.apply(element), format);
        }

        fillWithValid(results, inputs, forecastPointIndex, forecastPoint, false, fdw[1]);
        // Backward rows were appended newest first; reversing restores input order before forward
        // rows are appended.
        Collections.reverse(results);
        if (fw == null) {
            return results;
        }

        fillWithValid(results, inputs, forecastPointIndex, forecastPoint, true, fw[1]);
        return results;
    }


    /**
     * Appends rows from the neighbour of index in the chosen direction until the list ends or the
     * first row falls outside boundary. Example: index 10, boundary 3, backward adds rows 9, 8 and
     * 7 and stops at 6.
     */
    private void fillWithValid(List<T> result, List<T> inputs, int index, long forecastPoint, boolean increment, int boundary) {
        int currentIndex = increment ? index + 1 : index - 1;
        long threshold = -1;
        if (isTimeBase) {
            // Turns the bound into a millisecond span from the forecast point in the scan
            // direction; DAY with boundary 2 gives 172800000, while month-like units follow real
            // calendar months.
            threshold = Math.abs(TimeUtils.find(forecastPoint, boundary, timeUnit, increment) - forecastPoint);
        }

        while (currentIndex >= 0 && currentIndex < inputs.size()) {
            T current = inputs.get(currentIndex);
            boolean isValid = true;
            if (isTimeBase) {
                long currentTimestamp = calculateTimestamp(current);
                isValid = Math.abs(currentTimestamp - forecastPoint) <= threshold;
            } else {
                isValid = Math.abs(index - currentIndex) <= boundary;
            }
            if (isValid) {
                result.add(current);
                if (increment) {
                    currentIndex++;
                } else {
                    currentIndex--;
                }
            } else {
                break;
            }
        }
    }

    private long calculateTimestamp(T row) {
        return TimeUtils.toMilliseconds(getDate.apply(row), format);
    }

}

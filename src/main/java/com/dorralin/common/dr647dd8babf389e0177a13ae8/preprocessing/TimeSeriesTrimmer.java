/*
 * Cuts each time series down to the rows around its forecast point, which is the last row whose
 * target is non-null. It keeps earlier rows within a history window of fdw[1] and, when fw is set,
 * later rows within a forecast window of fw[1]. Windows are measured in row positions, or in
 * time-based mode in milliseconds between parsed row dates. trim splits the input into runs of
 * equal series id and trims each run alone.
 */
package com.dorralin.common.dr647dd8babf389e0177a13ae8.preprocessing;

import com.dorralin.common.dr647dd8babf389e0177a13ae8.time.DRTimeUnit;
import com.dorralin.common.dr647dd8babf389e0177a13ae8.time.TimeUtils;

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

    /**
     * getTarget and fdw are required. fw and the series id are optional, and isTimeBase sets the
     * date accessor, format and unit together.
     */
    public static class Builder<T> {

        private final Function<T, Object> getTarget;
        private final int[] fdw;
        private int[] fw;
        private boolean isTimeBase;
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

        public Builder<T> isTimeBase(Function<T, String> getDate, final String format, DRTimeUnit timeUnit) {
            this.getDate = getDate;
            this.isTimeBase = true;
            this.format = format;
            this.timeUnit = timeUnit;
            return this;
        }

        public TimeSeriesTrimmer<T> build() {
            return new TimeSeriesTrimmer<>(this);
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
     * Rows are grouped only while consecutive rows share an id, so a series split apart is trimmed
     * as separate series; ids A,A,B,A give runs [A,A], [B], [A].
     */
    public ArrayList<T> trim(ArrayList<T> inputs) {
        if (getSeriesId == null) {
            return trimSingleTimeSeries(inputs);
        }

        ArrayList<T> results = new ArrayList<>();
        String previousSeriesId = null;
        ArrayList<T> singleSeries = new ArrayList<>();
        for (T row: inputs) {
            String seriesId = getSeriesId.apply(row);
            if (previousSeriesId == null) {
                previousSeriesId = seriesId;
                singleSeries.add(row);
            }
            else {
                if (previousSeriesId.equals(seriesId)) {
                    singleSeries.add(row);
                }
                else {
                    results.addAll(trimSingleTimeSeries(singleSeries));
                    singleSeries.clear();
                    previousSeriesId = seriesId;
                    singleSeries.add(row);
                }
            }
        }

        // The last run is never flushed inside the loop, so it is trimmed here.
        if (!singleSeries.isEmpty()) {
            results.addAll(trimSingleTimeSeries(singleSeries));
        }
        return results;
    }

    private ArrayList<T> trimSingleTimeSeries(ArrayList<T> inputs) {
        ArrayList<T> results = new ArrayList<>();

        int forecastPointIndex = -1;
        T element = null;
        // Scans from the end. With no fw, null-target rows after the forecast point are kept; with
        // fw they are skipped here and come back only through the forward window.
        for (int index = inputs.size() - 1; index >= 0; index--) {
            element = inputs.get(index);
            Object target = getTarget.apply(element);
            if (fw == null && target == null) {
                results.add(element);
            }

            if (target != null) {
                forecastPointIndex = index;
                break;
            }
        }

        // An empty list or one where every target is null throws.
        if (forecastPointIndex < 0) {
            throw new IllegalArgumentException("There is no element in the list with not null argument");
        }

        element = inputs.get(forecastPointIndex);
        results.add(element);

        long forecastPoint = -1;
        if (isTimeBase) {
            forecastPoint = TimeUtils.toMilliseconds(getDate.apply(element), format);
        }

        // Results so far hold rows in descending index order, and the backward fill continues
        // descending, so the reverse gives ascending order. Example: targets [a,b,c,d,null,null],
        // fdw[1]=2, no fw: the scan keeps r5,r4, fp=3, the fill adds r2,r1 and stops at r0
        // (distance 3), and the reverse gives r1..r5.
        fillWithValid(results, inputs, forecastPointIndex, forecastPoint, false,
                fdw[1]);

        Collections.reverse(results);
        if (fw == null) {
            return results;
        }

        // Appended after the reverse, so forward rows follow in ascending order.
        fillWithValid(results, inputs, forecastPointIndex, forecastPoint, true,
                fw[1]);

        return results;
    }

    private void fillWithValid(List<T> result, List<T> inputs,
                               int index, long forecastPoint, boolean increment,
                               int boundary) {
        // Only index 1 of fdw and fw reaches here as boundary. In time-based mode the allowed
        // distance is the gap between the forecast point and TimeUtils.find's result for that
        // boundary and direction.
        int currentIndex = increment ? index + 1 : index - 1;
        long threshold = -1;
        if (isTimeBase) {
            threshold = Math.abs(TimeUtils.find(forecastPoint, boundary, timeUnit, increment)
                    - forecastPoint);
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

            // Stops at the first row outside the window, so later rows that fall inside again are
            // not added. Targets are not checked, so null-target rows within the window are kept.
            if (!isValid) {
                break;
            }

            result.add(current);
            if (increment) {
                currentIndex += 1;
            } else {
                currentIndex -= 1;
            }
        }
    }

    private long calculateTimestamp(T row) {
        return TimeUtils.toMilliseconds(getDate.apply(row), format);
    }
}

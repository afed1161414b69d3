/*
 * Produces a naive forecast value for the current row by taking an earlier row's value from the
 * rolling window, either the newest one or one found a seasonal period back. added keeps two
 * parallel windows, one of all rows and one without rows whose series and timestamp carry a
 * calendar event, and removedFirst trims both in step. calculate chooses between them by the
 * params' special-event policy. A found value is used only if it lies within the feature
 * derivation window before the row's history end, and flag mode turns the outcome into 1 for
 * missing or 0 for present.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.WindowUtil;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.MissingFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.dorralin.fear.dr660e2a3080453d58600f3252.util.ArrayDequeWithGet;

import java.util.Set;

public class NaivePrediction extends RollingFeature {
    private static final long serialVersionUID = 1L;
    private static final double RARE_EVENT_CUTOFF = 0.9;

    private final CalendarEvents calendarEvents;
    private final Tuples.FDW fdw;

    private final ArrayDequeWithGet<FeatureSource> windowWithoutCalendarEvents = new ArrayDequeWithGet<>();
    private final ArrayDequeWithGet<FeatureSource> windowWithCalendarEvents = new ArrayDequeWithGet<>();

    public NaivePrediction(String aggregate, CalendarEvents calendarEvents, Tuples.FDW fdw) {
        setAggregates(aggregate);
        this.calendarEvents = calendarEvents;
        this.fdw = fdw;
    }

    @Override
    public void added(FeatureSource rowSource) {
        // Rows without a series id are checked for calendar events under the empty id.
        String timeSeriesId = "";
        if (rowSource.getSeriesId() != null) {
            timeSeriesId = rowSource.getSeriesId().getStringValue();
        }
        DateFeature dateFeature = rowSource.getTimestamp();
        long timestamp = dateFeature.getMilliseconds();
        if (!calendarEvents.hasEvent(timeSeriesId, timestamp)) {
            windowWithoutCalendarEvents.add(rowSource);
        }
        windowWithCalendarEvents.add(rowSource);
    }

    @Override
    public void removedFirst(FeatureSource rowSource) {
        // Rows are evicted oldest first, so the evicted row is the head of each window it entered;
        // the identity check leaves the event-free window alone when the row was never added to
        // it.
        if ((!windowWithoutCalendarEvents.isEmpty()) && windowWithoutCalendarEvents.getFirst() == rowSource) {
            windowWithoutCalendarEvents.removeFirst();
        }
        if ((!windowWithCalendarEvents.isEmpty()) && windowWithCalendarEvents.getFirst() == rowSource) {
            windowWithCalendarEvents.removeFirst();
        }
    }

    @Override
    public Feature execute(ExecutionParams executionParams, FeatureSource currentRow, Set<Long> masked) {
        if (!(executionParams instanceof NaiveExecutionParams)) {
            throw new IllegalArgumentException("Illegal execution params");
        }

        DateFeature timestamp = currentRow.getTimestamp();

        return calculate((NaiveExecutionParams)executionParams, timestamp.getMilliseconds(), currentRow.getHistoryEnd());

    }

    @Override
    public RollingBasedFeature copy() {
        return new NaivePrediction(getAggregates()[0], calendarEvents, fdw);
    }

    private Feature calculate(NaiveExecutionParams params, long timestamp, long historyEnd) {
        ArrayDequeWithGet<FeatureSource> windowToUse;
        switch (params.getRemoveSpecialEvents()) {
            case NEVER:
                windowToUse = windowWithCalendarEvents;
                break;
            // Event rows are dropped only if they are rare: 95 event-free rows out of 100 give
            // 0.95, which meets a cutoff of 0.9 and selects the event-free window.
            case IF_RARE:
                if (!windowWithoutCalendarEvents.isEmpty() &&
                        (double)windowWithoutCalendarEvents.size() / windowWithCalendarEvents.size() >= params.getRareEventCutoff()) {
                    windowToUse = windowWithoutCalendarEvents;
                } else {
                    windowToUse = windowWithCalendarEvents;
                }
                break;
            // Any other policy always excludes event rows.
            default:
                windowToUse = windowWithoutCalendarEvents;
        }

        Feature value = new MissingFeature(params.getFeatureName());
        FeatureSource valueSource = null;
        // No value is looked up while the event-free window is empty, whichever window was chosen;
        // this also guarantees that windowToUse has a last row below.
        if (!windowWithoutCalendarEvents.isEmpty()) {
            if (params.getPeriods() != null) {
                for (Tuples.TimeDelta period : params.getPeriods()) {
                    long desiredNaiveDate = TimeUtils.find(timestamp, period, false);
                    // Reapplies TimeUtils.find from the previous target until the target is no
                    // later than the newest row's timestamp.
                    while (desiredNaiveDate > windowToUse.getLast().getTimestamp().getMilliseconds()) { // no data for desired date, step back for another period.
                        desiredNaiveDate = TimeUtils.find(desiredNaiveDate, period, false);
                    }
                    // Tolerance scales with the period: 0.5 with a period of about 7 days accepts
                    // the nearest row within 3.5 days of the target.
                    valueSource = WindowUtil.findPreviousValueRecursive(windowToUse, desiredNaiveDate, (long)(params.getTolerance() * period.getApproxDuration()),  false, false, period, WindowUtil.AsofDirection.NEAREST);
                    // Periods are tried in order until one finds a row; in flag mode, only the
                    // first period is tried.
                    if (valueSource != null || params.isExtractFlags()) {
                        break;
                    }
                }
                // With fallback enabled, a failed seasonal search degrades to the newest row.
                if (valueSource == null && params.hasFallbackToSimpleNaive()) {
                    valueSource = windowToUse.getLast();
                }
            } else {
                valueSource = windowToUse.getLast();
            }
        }

        if (valueSource != null) {
            // only use values that lie within the feature derivation window before the history end
            if (historyEnd - valueSource.getTimestamp().getMilliseconds() <= fdw.getSizeInMilliseconds()) {
                value = valueSource.getFirst().rename(params.getFeatureName());
            }
        }

        // In flag mode, the value itself is replaced by 1 if it is missing and 0 if it was found.
        if (params.isExtractFlags()) {
            double numericValue = value.isMissingValue() ? 1D : 0D;
            value = new NumericFeature(params.getFeatureName(), numericValue);
        }

        return value;
    }

}

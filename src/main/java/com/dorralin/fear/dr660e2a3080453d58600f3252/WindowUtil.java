package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.dorralin.fear.dr660e2a3080453d58600f3252.util.ArrayDequeWithGet;

import java.util.List;

public class WindowUtil
{
    public enum AsofDirection
    {
        FORWARD,
        BACKWARD,
        NEAREST;
    }

    /**
     * Only fills in the timestamp when it is unset (Long.MIN_VALUE). The history end is then
     * derived from the final timestamp and the forecast distance. The target is cleared so it
     * cannot leak into scoring.
     */
    public static void setTimeSeriesProps(
        BaseDataStructure rowToScore,
        long timestamp,
        int fd,
        Tuples.FDW fdw,
        List<BaseDataStructure> history)
    {
        rowToScore.forecast_distance = fd;

        if (rowToScore.timestamp == Long.MIN_VALUE) {
            rowToScore.timestamp = timestamp;
        }
        rowToScore.history_end_timestamp = TimeUtils.findHistoryEnd(rowToScore.timestamp, fdw, (int) rowToScore.forecast_distance);

        rowToScore.history = history;
        rowToScore.target = null;
    }

    /**
     * First steps back bhg_delta units from the timestamp, then a further fd units one unit at a
     * time.
     */
    public static long compute_history_window_end(
        long timestamp,
        DRTimeUnit timeUnit,
        int bhg_delta,
        int fd)
    {
        long bhg = TimeUtils.find(timestamp, bhg_delta, timeUnit, false);
        return TimeUtils.iterative_find(bhg, fd, timeUnit, false);
    }

    /**
     * Finds the window entry for lookupDate. If there is no exact match, the nearest entry in the given
     * direction is used when it lies within the tolerance.
     *
     * If no value is found (or the value is missing and skipNans is set) and firstSeasonal is false,
     * the lookup is repeated one time step earlier, as long as that date is still inside the window.
     *
     * @param window the window to look back into
     * @param lookupDate the current position we are looking at
     * @param tolerance the tolerance in which to snap to get value
     * @param firstSeasonal if true, the result of the first lookup is returned without stepping back
     * @param skipNans whether missing values should be skipped by stepping back
     * @param timeStep the step used to move to the previous period
     * @param asofDirection the direction in which to snap when there is no exact match
     * @return the found entry, possibly holding a missing value, or null
     */
    public static FeatureSource findPreviousValueRecursive(ArrayDequeWithGet<FeatureSource> window,
                                                           long lookupDate,
                                                           long tolerance,
                                                           boolean firstSeasonal,
                                                           boolean skipNans,
                                                           Tuples.TimeDelta timeStep,
                                                           AsofDirection asofDirection)
    {
        int index = windowBinarySearch(window, lookupDate);

        FeatureSource value;
        if (index >= 0) {
            value = window.get(index);
        } else {
            // Decodes the negative search result. For example, -3 means the date would sit before
            // index 2, so index 1 is the lower and 2 the higher neighbour.
            int insertionPoint = -(index + 1);
            FeatureSource higherEntry = insertionPoint < window.size() ? window.get(insertionPoint) : null;
            FeatureSource lowerEntry = (insertionPoint - 1) >= 0 ? window.get(insertionPoint - 1) : null;
            FeatureSource nearestEntry;
            if (asofDirection == AsofDirection.FORWARD) {
                nearestEntry = higherEntry;
            } else if (asofDirection == AsofDirection.BACKWARD) {
                nearestEntry = lowerEntry;
            } else {
                nearestEntry = getNearest(lookupDate, lowerEntry, higherEntry);
            }
            // A neighbour farther than the tolerance counts as no value, even in NEAREST mode.
            if (nearestEntry != null && isWithinTolerance(lookupDate, nearestEntry.getTimestamp().getMilliseconds(), tolerance)) {
                value = nearestEntry;
            } else {
                value = null;
            }
        }
        boolean isNan = (value != null) && value.getFirst().isMissingValue();
        // firstSeasonal returns whatever the first lookup gave, including null or a missing value.
        if ((value != null && !isNan) || (isNan && !skipNans) || firstSeasonal) {
            return value;
        }

        // No usable value yet: go back one time step and look again.
        long previousPeriodDate = TimeUtils.find(lookupDate,
                                                 timeStep,
                                                 false);

        // Stops once the stepped-back date leaves the window's time span, which bounds the
        // recursion. The window must be non-empty here, since getFirst is called.
        if (previousPeriodDate < window.getFirst().getTimestamp().getMilliseconds() ||
            previousPeriodDate > window.getLast().getTimestamp().getMilliseconds()) {
            return null;
        }
        return findPreviousValueRecursive(window,
                                          previousPeriodDate,
                                          tolerance,
                                          firstSeasonal,
                                          skipNans,
                                          timeStep,
                                          asofDirection);
    }

    private static FeatureSource getNearest(long target, FeatureSource a, FeatureSource b)
    {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        long diffA = Math.abs(target - a.getTimestamp().getMilliseconds());
        long diffB = Math.abs(target - b.getTimestamp().getMilliseconds());
        // On a tie, the earlier entry wins.
        return diffA > diffB ? b : a;
    }

    private static boolean isWithinTolerance(long timeA, long timeB, long toleranceInMilliseconds)
    {
        // Inclusive at both ends: a difference exactly equal to the tolerance matches.
        return Math.abs(timeA - timeB) <= toleranceInMilliseconds;
    }

    /**
     * Binary search over a window kept in timestamp order.
     *
     * @param window the queue to search (in timestamp order)
     * @param timestampMiliseconds the timestamp to find a match for
     * @return the index of an exact match, or -(insertionPoint + 1) if there is none
     */
    private static int windowBinarySearch(
        ArrayDequeWithGet<FeatureSource> window,
        long timestampMiliseconds)
    {
        int low = 0;
        int high = window.size() - 1;

        while(low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            FeatureSource midVal = window.get(mid);
            int cmp = Long.compare(midVal.getTimestamp().getMilliseconds(), timestampMiliseconds);

            if (cmp < 0){
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else { // key found
                return mid;
            }
        }
        // The result is always negative here, so an insertion point of 0 is distinguishable from
        // an exact match at index 0.
        return -(low + 1); // key not found; encodes the insertion point
    }

}

/*
 * Orders rows by series id and then by timestamp ascending, so rows of one series end up adjacent
 * and in time order, which the adjacency that TimeSeriesTrimmer.trim relies on.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.time;

import java.io.Serializable;
import java.util.Comparator;
import java.util.function.Function;

public class TimeSeriesComparator<T> implements Comparator<T>, Serializable {
    private final Function<T, String> getSeriesId;
    private final Function<T, Long> getTimestamp;
    private final Comparator<String> seriesIdComparator;


    public TimeSeriesComparator(Function<T, String> getSeriesId, Function<T, Long> getTimestamp) {
        // The default id ordering is natural string order, with null ids placed before all others.
        this(getSeriesId, Comparator.nullsFirst(Comparator.naturalOrder()), getTimestamp);
    }

    public TimeSeriesComparator(Function<T, String> getSeriesId, Comparator<String> seriesIdComparator, Function<T, Long> getTimestamp) {
        this.getSeriesId = getSeriesId;
        this.getTimestamp = getTimestamp;
        this.seriesIdComparator = seriesIdComparator;
    }

    @Override
    public int compare(T o1, T o2) {
        String leftSeriesId = getSeriesId.apply(o1);
        String rightSeriesId = getSeriesId.apply(o2);

        // A non-zero id comparison decides the result; timestamps are read only for rows of the
        // same series.
        if (seriesIdComparator.compare(leftSeriesId, rightSeriesId) != 0) {
            return seriesIdComparator.compare(leftSeriesId, rightSeriesId);
        }

        // Unboxes the timestamps, so a getter returning null throws NullPointerException.
        long leftTimestamp = getTimestamp.apply(o1);
        long rightTimestamp = getTimestamp.apply(o2);

        return Comparator.<Long>naturalOrder().compare(leftTimestamp, rightTimestamp);
    }
}

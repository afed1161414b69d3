/*
 * Holds the ordered window of feature sources that the rolling statistics share, together with
 * their aggregate and execution feature names. Entries enter at the tail through add and leave
 * from the head through removeFirst. Both methods are final and call the added or removedFirst
 * hook only after the deque has changed, so subclasses see the updated window size inside the
 * hooks. Reads go through values, get, getFirst, getLast and descendingIterator, all backed by the
 * same deque.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.WindowUtil;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.dorralin.fear.dr660e2a3080453d58600f3252.util.ArrayDequeWithGet;

import java.util.Iterator;
import java.util.Queue;

public abstract class RollingFeature implements RollingBasedFeature {

    private static final long serialVersionUID = 1L;

    /**
     * The oldest entry sits at the head and the newest at the tail.
     */
    private ArrayDequeWithGet<FeatureSource> window = new ArrayDequeWithGet<>();
    private String[] aggregates = new String[0];
    private String[] executionFeatures = new String[0];


    public void setAggregates(String... aggregates) {
        this.aggregates = aggregates;
    }

    public void setExecutionFeatures(String... executionFeatures) {
        this.executionFeatures = executionFeatures;
    }

    @Override
    public String[] getAggregates() {
        return aggregates;
    }

    @Override
    public String[] getExecutionFeatures() {
        return executionFeatures;
    }

    @Override
    public final void add(FeatureSource source) {
        window.add(source);
        added(source);
    }

    /**
     * Callback that is called in the {@link #add(FeatureSource)} method after window adding
     */
    public void added(FeatureSource source) {
    }

    @Override
    public final void removeFirst() {
        // Takes the head entry and passes the removed source to the hook.
        FeatureSource source = window.remove();
        removedFirst(source);
    }

    /**
     * Callback that is called in the {@link #removeFirst()} method after window cleanup
     */
    public void removedFirst(FeatureSource source) {
    }

    @Override
    public final int size() {
        return window.size();
    }

    public final Queue<FeatureSource> values() {
        // Returns the live deque itself, so subclasses iterate the current window directly.
        return window;
    }

    public final FeatureSource get(int index) {
        return window.get(index);
    }

    public final FeatureSource getLast() {
        return window.getLast();
    }

    public final FeatureSource getFirst() {
        return window.getFirst();
    }

    public final boolean isEmpty() {
        return window.isEmpty();
    }

    public final Iterator<FeatureSource> descendingIterator() {
        return window.descendingIterator();
    }

    protected Double findPreviousValueRecursive(long lookupDate, long tolerance, boolean firstSeasonal, boolean skipNans, Tuples.TimeDelta timeStep, WindowUtil.AsofDirection asofDirection) {

        FeatureSource source = WindowUtil.findPreviousValueRecursive(window, lookupDate, tolerance, firstSeasonal, skipNans, timeStep, asofDirection);

        // A missing match is reported as NaN rather than null.
        if (source == null)
            return Double.NaN;

        return source.getFirstDouble();
    }
}

/*
 * Wraps one Iterable and builds lazy sequences on top of it. Each chained operation returns a new
 * Enumerable whose Iterable lambda makes a fresh iterator over the source, so no work runs until
 * iteration, and it runs again on every iterator() call. map, zip and takeWhile pass elements
 * through one by one. reverse, last and toList read the whole source, so they must not be used on
 * the endless sequence from a Supplier unless zip or takeWhile has bounded it first.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.iterable;

import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Builds lazy sequences from suppliers, collections, arrays and integer ranges.
 */
public final class Enumerable<T> implements IEnumerable<T> {

    /**
     * The only state. Every iterator and terminal operation reads it afresh, so a source that can
     * be iterated only once yields its elements only on the first pass.
     */
    private final Iterable<T> source;

    private Enumerable(Iterable<T> source) {
        this.source = source;
    }

    /**
     * An endless sequence of supplier.get() values.
     */
    public static <T> IEnumerable<T> from(Supplier<T> supplier) {
        return new Enumerable<>(() -> new Iterator<T>() {
            @Override
            public boolean hasNext() {
                // Never ends, so reverse, last and toList on this sequence itself never return.
                return true;
            }

            @Override
            public T next() {
                return supplier.get();
            }
        });
    }

    public static <T> IEnumerable<T> from(Iterable<T> items) {
        return new Enumerable<>(items);
    }

    public static <T> IEnumerable<T> from(T[] items) {
        // Arrays.asList is a view backed by the array, so later writes to the array show up in
        // later iterations.
        return new Enumerable<>(Arrays.asList(items));
    }

    /**
     * start, start + step, ... while before end (end excluded), as Python's range.
     */
    public static IEnumerable<Integer> range(int start, int end, int step) {
        return new Enumerable<>(() -> new Iterator<Integer>() {
            private int current = start;

            @Override
            public boolean hasNext() {
                // The sign of step picks the direction. range(5, 0, -2) gives 5, 3, 1. With step 0
                // the sequence is empty when start <= end and endless when start > end.
                return step > 0 ? current < end : current > end;
            }

            @Override
            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int result = current;
                current += step;
                return result;
            }
        });
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }

    @Override
    public <R> IEnumerable<R> map(Function<? super T, ? extends R> select) {
        return new Enumerable<>(() -> new Iterator<R>() {
            private final Iterator<T> items = source.iterator();

            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public R next() {
                return select.apply(items.next());
            }
        });
    }

    @Override
    public <U, R> IEnumerable<R> zip(Iterable<U> second, BiFunction<? super T, ? super U, ? extends R> select) {
        return new Enumerable<>(() -> new Iterator<R>() {
            private final Iterator<T> left = source.iterator();
            private final Iterator<U> right = second.iterator();

            @Override
            public boolean hasNext() {
                return left.hasNext() && right.hasNext();
            }

            @Override
            public R next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return select.apply(left.next(), right.next());
            }
        });
    }

    @Override
    public IEnumerable<T> takeWhile(Predicate<? super T> predicate) {
        return new Enumerable<>(() -> new Iterator<T>() {
            private final Iterator<T> items = source.iterator();
            private T pending;
            private boolean hasPending;
            private boolean done;

            @Override
            public boolean hasNext() {
                // Reads one element ahead and holds it in pending, so repeated hasNext calls do
                // not consume more. The first failing element is taken from the source and
                // dropped, and done then stays true. With [1, 2, 5, 3] and x < 4, the result is 1,
                // 2.
                if (!hasPending && !done) {
                    if (items.hasNext()) {
                        pending = items.next();
                        hasPending = predicate.test(pending);
                        done = !hasPending;
                    } else {
                        done = true;
                    }
                }
                return hasPending;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing the flag makes the next hasNext fetch a new element instead of
                // returning this one again.
                hasPending = false;
                return pending;
            }
        });
    }

    @Override
    public IEnumerable<T> reverse() {
        return new Enumerable<>(() -> {
            // toList runs inside the lambda, so each iteration rereads the source and reverses a
            // new list.
            List<T> items = toList();
            Collections.reverse(items);
            return items.iterator();
        });
    }

    @Override
    public Optional<T> last(Predicate<? super T> predicate) {
        // null stands for no match, so a null element that passes the predicate also gives an
        // empty Optional.
        T result = null;
        for (T item : source) {
            if (predicate.test(item)) {
                result = item;
            }
        }
        return Optional.ofNullable(result);
    }

    @Override
    public <R, J, S> IEnumerable<S> joinAsof(Iterable<R> right,
                                             Function<T, J> getLeftKey,
                                             Function<R, J> getRightKey,
                                             Comparator<J> comparator,
                                             AsofJoin.JoinDirection direction,
                                             BiFunction<J, J, Double> calculateDistance,
                                             double tolerance,
                                             BiFunction<? super T, ? super R, ? extends S> select) {
        Iterable<Tuple<T, R>> joined = new AsofJoin<>(source, getLeftKey, right, getRightKey, comparator,
                direction, calculateDistance, tolerance);
        // The first item of each pair is the left element and the second is its match. Pairs are
        // mapped lazily as the result is iterated.
        return from(joined).map(pair -> select.apply(pair.getFirstItem(), pair.getSecondItem()));
    }

    @Override
    public List<T> toList() {
        List<T> result = new ArrayList<>();
        for (T item : source) {
            result.add(item);
        }
        return result;
    }
}

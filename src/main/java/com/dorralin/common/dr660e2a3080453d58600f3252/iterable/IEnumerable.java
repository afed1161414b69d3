package com.dorralin.common.dr660e2a3080453d58600f3252.iterable;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A lazy sequence. The operations only describe the work; it runs while the result is iterated,
 * and every call to iterator() runs it again from the source.
 */
public interface IEnumerable<T> extends Iterable<T> {

    <R> IEnumerable<R> map(Function<? super T, ? extends R> select);

    /**
     * Pairs elements by position and ends with the shorter side, so a finite sequence may be
     * zipped with an endless one.
     */
    <U, R> IEnumerable<R> zip(Iterable<U> second, BiFunction<? super T, ? super U, ? extends R> select);

    /**
     * The leading elements that pass the predicate; ends at the first one that does not.
     */
    IEnumerable<T> takeWhile(Predicate<? super T> predicate);

    /**
     * The elements in reverse order; the sequence must be finite.
     */
    IEnumerable<T> reverse();

    /**
     * The last element that passes the predicate; the sequence must be finite.
     */
    Optional<T> last(Predicate<? super T> predicate);

    /**
     * Joins each element with the matching element of right, as {@link AsofJoin} does (both sides
     * sorted by their keys), and selects the result from the element and its match or null.
     */
    <R, J, S> IEnumerable<S> joinAsof(Iterable<R> right,
                                      Function<T, J> getLeftKey,
                                      Function<R, J> getRightKey,
                                      Comparator<J> comparator,
                                      AsofJoin.JoinDirection direction,
                                      BiFunction<J, J, Double> calculateDistance,
                                      double tolerance,
                                      BiFunction<? super T, ? super R, ? extends S> select);

    /**
     * Runs the sequence into a new ArrayList, which the caller may change.
     */
    List<T> toList();
}

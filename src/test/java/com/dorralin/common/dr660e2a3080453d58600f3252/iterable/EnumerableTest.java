/*
 * Checks that IEnumerable pipelines are lazy. map runs its function only while iterating, and
 * again on each pass. zip stops at the shorter input even when the other side is endless.
 * takeWhile bounds an endless supplier so that reverse can buffer it.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.iterable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class EnumerableTest {

    @Test
    void mapRunsOnlyWhileIteratingAndAgainOnEachIteration() {
        AtomicInteger calls = new AtomicInteger();
        IEnumerable<Integer> doubled = Enumerable.from(List.of(1, 2, 3)).map(x -> {
            calls.incrementAndGet();
            return 2 * x;
        });
        // Building the pipeline calls nothing.
        assertEquals(0, calls.get());

        List<Integer> first = doubled.toList();
        // toList returns a list that accepts additions, and changing it leaves the next toList
        // untouched.
        first.add(99);
        assertEquals(List.of(2, 4, 6, 99), first);
        assertEquals(List.of(2, 4, 6), doubled.toList());
        // Two passes over three elements give six calls.
        assertEquals(6, calls.get());
    }

    @Test
    void zipEndsWithTheShorterSide() {
        // An endless date sequence zipped with three rows, as the time series containers do.
        IEnumerable<Long> days = TimeUtils.enumerate(0L, 1, DRTimeUnit.DAY);
        // t is in milliseconds, so dividing by 86400000 gives the day number.
        List<String> zipped = Enumerable.from(new String[]{"a", "b", "c"})
                .zip(days, (s, t) -> s + t / 86400000L).toList();
        assertEquals(List.of("a0", "b1", "c2"), zipped);

        // range(0, 4, 2) yields only 0 and 2, fewer than the three items on the other side.
        assertEquals(List.of(0, 2), Enumerable.range(0, 4, 2).zip(List.of(5, 6, 7), (a, b) -> a).toList());
    }

    @Test
    void takeWhileStopsAnEndlessSequenceBeforeReverse() {
        AtomicInteger next = new AtomicInteger(10);
        // The supplier yields 10, 9, 8, 7; takeWhile stops at 7, which bounds the sequence, and
        // reverse then gives 8, 9, 10.
        IEnumerable<Integer> countdown = Enumerable.from(next::getAndDecrement).takeWhile(x -> x > 7).reverse();
        assertEquals(List.of(8, 9, 10), countdown.toList());
        // Among 0 to 9, the multiples of 4 are 0, 4 and 8; last returns 8.
        assertEquals(8, Enumerable.range(0, 10, 1).last(x -> x % 4 == 0).get());
    }
}

/*
 * Checks that get(i) counts from the oldest element after removals from the head, a wrap round the
 * backing array and a resize, and that it agrees with the ends and both iterators. It also checks
 * that an index equal to the size, and head or tail access on an empty deque, both throw.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class ArrayDequeWithGetTest {

    @Test
    void getCountsFromTheOldestAfterRemovalsGrowthAndWrapAround() {
        ArrayDequeWithGet<Integer> window = new ArrayDequeWithGet<>();
        for (int i = 0; i < 12; i++) {
            window.add(i);
        }
        assertEquals(0, window.remove());
        assertEquals(1, window.removeFirst());
        // 28 adds and 10 removals (at 12, 15, ..., 39) leave the 10 survivors 2..11 removed, so
        // 12..39 remain: 28 elements.
        for (int i = 12; i < 40; i++) {   // wraps round the array, then grows it
            window.add(i);
            if (i % 3 == 0) {
                window.remove();
            }
        }

        assertEquals(28, window.size());
        for (int i = 0; i < window.size(); i++) {
            assertEquals(12 + i, window.get(i));
        }
        assertEquals(12, window.getFirst());
        assertEquals(39, window.getLast());
        List<Integer> newestFirst = new ArrayList<>();
        window.descendingIterator().forEachRemaining(newestFirst::add);
        assertEquals(39, newestFirst.get(0));
        assertEquals(12, newestFirst.get(27));
        Iterator<Integer> oldestFirst = window.iterator();
        assertEquals(12, oldestFirst.next());
        // An index equal to the size is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> window.get(28));

        while (!window.isEmpty()) {
            window.remove();
        }
        assertThrows(NoSuchElementException.class, window::getLast);
        assertThrows(NoSuchElementException.class, window::remove);
    }
}

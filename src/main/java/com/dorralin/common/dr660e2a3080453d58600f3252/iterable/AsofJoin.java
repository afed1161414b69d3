/*
 * Pairs each element of a left sequence with at most one element of a right sequence by a joining
 * key, in the manner of an as-of join. The iterator reads both inputs once and only forward. For
 * each left element it slides a two-element window over the right input until the left key lies
 * between the window's lower (inclusive) and upper (exclusive) right keys. The chosen direction
 * then picks the lower element, the upper element or neither. Because the right side is never
 * rewound, sensible matches need both inputs in ascending comparator order. Each left element
 * yields one tuple, whose right side is null when no candidate passes the tolerance check.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.iterable;

import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;

import java.util.Comparator;
import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.function.Function;

public class AsofJoin<LeftT, RightT, JoiningT> implements Iterable<Tuple<LeftT, RightT>> {

    /**
     * Selects which window element a left element is matched to: BACKWARD takes the lower one,
     * FORWARD prefers an exact key match on the lower one and otherwise takes the upper, and
     * NEAREST takes whichever is closer by calculateDistance.
     */
    public enum JoinDirection {
        FORWARD,
        BACKWARD,
        NEAREST
    }

    private final Iterable<LeftT> left;
    private final Function<LeftT, JoiningT> getLeftJoiningElement;

    private final Iterable<RightT> right;
    private final Function<RightT, JoiningT> getRightJoiningElement;

    private final JoinDirection direction;
    /**
     * The comparator only places a left key inside the window, while the tolerance check and
     * NEAREST's choice use calculateDistance alone.
     */
    private final Comparator<JoiningT> comparator;
    private final BiFunction<JoiningT, JoiningT, Double> calculateDistance;
    /**
     * The maximum distance allowed between the left key and a matched right key; validate rejects
     * negative values.
     */
    private final double tolerance;

    /**
     * Uses BACKWARD direction and a tolerance of Double.MAX_VALUE, so any finite distance passes
     * the tolerance check.
     */
    public AsofJoin(Iterable<LeftT> left,
                    Function<LeftT, JoiningT> getLeftJoiningElement,
                    Iterable<RightT> right,
                    Function<RightT, JoiningT> getRightJoiningElement,
                    Comparator<JoiningT> comparator,
                    BiFunction<JoiningT, JoiningT, Double> calculateDistance) {
        this(left,
                getLeftJoiningElement,
                right,
                getRightJoiningElement,
                comparator,
                JoinDirection.BACKWARD,
                calculateDistance,
                Double.MAX_VALUE);
    }

    /**
     * Keeps the given direction but uses a Double.MAX_VALUE tolerance, so only the window position
     * limits a match.
     */
    public AsofJoin(Iterable<LeftT> left,
                    Function<LeftT, JoiningT> getLeftJoiningElement,
                    Iterable<RightT> right,
                    Function<RightT, JoiningT> getRightJoiningElement,
                    Comparator<JoiningT> comparator,
                    JoinDirection direction,
                    BiFunction<JoiningT, JoiningT, Double> calculateDistance) {
        this(left,
                getLeftJoiningElement,
                right,
                getRightJoiningElement,
                comparator,
                direction,
                calculateDistance,
                Double.MAX_VALUE);
    }

    public AsofJoin(Iterable<LeftT> left,
                    Function<LeftT, JoiningT> getLeftJoiningElement,
                    Iterable<RightT> right,
                    Function<RightT, JoiningT> getRightJoiningElement,
                    Comparator<JoiningT> comparator,
                    JoinDirection direction,
                    BiFunction<JoiningT, JoiningT, Double> calculateDistance,
                    double tolerance) {
        this.left = left;
        this.getLeftJoiningElement = getLeftJoiningElement;
        this.right = right;
        this.getRightJoiningElement = getRightJoiningElement;

        this.direction = direction;
        this.comparator = comparator;
        this.calculateDistance = calculateDistance;
        this.tolerance = tolerance;

        validate();
    }

    @Override
    public Iterator<Tuple<LeftT, RightT>> iterator() {
        return new Iterator<Tuple<LeftT, RightT>>() {
            private final Iterator<LeftT> leftIterator = left.iterator();
            private final Iterator<RightT> rightIterator = right.iterator();

            // The window state persists across next() calls, so each right element is read at most
            // once over the whole iteration. Both bounds start null, and belongsToInterval is
            // false for two nulls, so the first call always reads from the right input.
            private RightT lowerBound = null;
            private RightT upperBound = null;

            @Override
            public boolean hasNext() {
                // Depends only on the left input, so the right input being exhausted never ends
                // the iteration.
                return leftIterator.hasNext();
            }

            @Override
            public Tuple<LeftT, RightT> next() {
                LeftT leftElement = leftIterator.next();
                JoiningT leftJoiningElement = getLeftJoiningElement.apply(leftElement);

                // Each step shifts the window one element to the right. For example, with right
                // keys 10, 20, 30 and a left key of 25, the window moves from (null,10) to (10,20)
                // to (20,30), where it stops because 20 <= 25 < 30.
                while (rightIterator.hasNext() &&
                        !belongsToInterval(leftJoiningElement, lowerBound, upperBound)) {
                    RightT current = rightIterator.next();
                    lowerBound = upperBound;
                    upperBound = current;
                }

                // When the right input runs out before the key fits, the last element becomes the
                // lower bound with an open upper bound. For example, a left key of 35 against
                // right keys 10, 20, 30 ends with (30,null). An empty right input leaves both
                // bounds null, so the tuple's right side is null.
                if (!rightIterator.hasNext() &&
                        !belongsToInterval(leftJoiningElement, lowerBound, upperBound)) {
                    lowerBound = upperBound;
                    upperBound = null;
                }

                return join(leftElement, lowerBound, upperBound);
            }
        };
    }

    private Tuple<LeftT, RightT> join(LeftT leftElement, RightT lowerBound, RightT upperBound) {
        if (direction == JoinDirection.BACKWARD) {
            return getInBackwardDirection(leftElement, lowerBound, upperBound);
        } else if (direction == JoinDirection.FORWARD) {
            return getInForwardDirection(leftElement, lowerBound, upperBound);
        } else if (direction == JoinDirection.NEAREST) {
            return getInNearestDirection(leftElement, lowerBound, upperBound);
        }

        // Each of the three constants has a branch above and validate rejects null, so only a
        // direction with no branch here reaches this throw.
        throw new UnsupportedOperationException("Joining direction=[" + direction + "] not implemented.");
    }

    private Tuple<LeftT, RightT> getInBackwardDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        if (isWithinTolerance(item, lowerBound)) {
            return Tuple.create(item, lowerBound);
        }

        return Tuple.create(item, null);
    }

    /**
     * The lower element is taken only when its key compares equal to the left key. Otherwise the
     * upper element is taken if it is within tolerance. A lower element that is within tolerance
     * but not equal to the left key is not used.
     */
    private Tuple<LeftT, RightT> getInForwardDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        boolean isLowerValid = isWithinTolerance(item, lowerBound);
        boolean isUpperValid = isWithinTolerance(item, upperBound);

        if (isLowerValid || isUpperValid) {
            if (isLowerValid) {
                if (comparator.compare(getLeftJoiningElement.apply(item),
                        getRightJoiningElement.apply(lowerBound)) == 0) {
                    return Tuple.create(item, lowerBound);
                }
            }

            if (isUpperValid) {
                return Tuple.create(item, upperBound);
            }

            return Tuple.create(item, null);
        }

        return Tuple.create(item, null);
    }

    private Tuple<LeftT, RightT> getInNearestDirection(LeftT item, RightT lowerBound, RightT upperBound) {
        boolean isLowerValid = isWithinTolerance(item, lowerBound);
        boolean isUpperValid = isWithinTolerance(item, upperBound);

        if (isLowerValid || isUpperValid) {
            if (!isLowerValid) {
                return Tuple.create(item, upperBound);
            }

            if (!isUpperValid) {
                return Tuple.create(item, lowerBound);
            }

            JoiningT leftJoiningElement = getLeftJoiningElement.apply(item);
            JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBound);
            JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBound);
            double lowerDistance = calculateDistance.apply(leftJoiningElement, lowerJoiningElement);
            double upperDistance = calculateDistance.apply(leftJoiningElement, upperJoiningElement);

            // Equal distances resolve to the lower element.
            if (lowerDistance <= upperDistance) {
                return Tuple.create(item, lowerBound);
            } else {
                return Tuple.create(item, upperBound);
            }
        }

        return Tuple.create(item, null);
    }

    /**
     * A null bound means that side of the window is open. With both bounds null the answer is
     * false, which forces the caller to read further.
     */
    private boolean belongsToInterval(JoiningT item,
                                      RightT lowerBoundInclusive,
                                      RightT upperBoundExclusive) {
        boolean isLowerBoundNull = lowerBoundInclusive == null;
        boolean isUpperBoundNull = upperBoundExclusive == null;

        if (isLowerBoundNull && isUpperBoundNull) {
            return false;
        }

        if (isLowerBoundNull) {
            JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBoundExclusive);
            return comparator.compare(item, upperJoiningElement) < 0;
        }

        if (isUpperBoundNull) {
            JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBoundInclusive);
            return comparator.compare(item, lowerJoiningElement) >= 0;
        }

        JoiningT lowerJoiningElement = getRightJoiningElement.apply(lowerBoundInclusive);
        JoiningT upperJoiningElement = getRightJoiningElement.apply(upperBoundExclusive);

        return comparator.compare(item, lowerJoiningElement) >= 0
                && comparator.compare(item, upperJoiningElement) < 0;
    }

    /**
     * A null candidate counts as out of tolerance, so missing window ends are never matched.
     */
    private boolean isWithinTolerance(LeftT left, RightT second) {
        if (second == null) {
            return false;
        }

        JoiningT leftJoiningElement = getLeftJoiningElement.apply(left);
        JoiningT rightJoiningElement = getRightJoiningElement.apply(second);

        return calculateDistance.apply(leftJoiningElement, rightJoiningElement) <= tolerance;
    }

    private void validate() {
        if (direction == null) {
            // Builds a message that lists every JoinDirection constant, each prefixed with the
            // enum's class name and separated by commas.
            StringBuilder sb = new StringBuilder(
                    "Direction could not be null. Valid options are: [");
            JoinDirection[] values = JoinDirection.values();
            for (int i = 0; i < values.length - 1; i++) {
                sb.append(JoinDirection.class.getName()).append(".").append(values[i]).append(",");
            }
            sb.append(JoinDirection.class.getName()).append(".").append(values[values.length - 1])
                    .append("]");
            throw new IllegalArgumentException(sb.toString());
        }

        if (tolerance < 0) {
            throw new IllegalArgumentException("Tolerance could not be negative.");
        }
    }
}

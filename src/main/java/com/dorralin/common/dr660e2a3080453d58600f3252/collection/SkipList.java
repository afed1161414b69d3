package com.dorralin.common.dr660e2a3080453d58600f3252.collection;

import java.io.Serializable;
import java.util.Random;

/**
 * Data structure that allows to get k-th smallest element in O(log(N)) time.
 * Supports insertion and deletion in O(log(N)) time.
 *
 */
public class SkipList implements Serializable {

    private static final Random random = new Random(1);

    private final Node head;
    private final int maxLevels;
    private final Node tmpChain[];
    private final int []tmpSteps;
    private int size;

    /**
     * Creates skiplist optimized for giving size of the data.
     *
     * @param expectedSize expected data size
     */
    public SkipList(int expectedSize) {
        // One level per doubling of the expected size, e.g. expectedSize 1000 gives 1 + 9.97
        // truncated to 10 levels; values below 1 give no levels at all.
        this.maxLevels = (int) (1 + log2(expectedSize));
        size = 0;
        // The head is a sentinel holding NaN; it never counts as an element, so get walks from it
        // with i shifted by one.
        this.head = new Node(Double.NaN, maxLevels);

        // There is no danger of stack owerflow, gets limited to ~ log2(expectedSize)
        final Node nil = new Node(0, 0);
        nil.setIsNil(true);
        head.incRef();
        for (int i = 0; i < maxLevels; ++i) {
            // Every level starts pointing at one shared NIL tail, which compareTo treats as larger
            // than any value, so searches stop there.
            head.getNext()[i] = nil;
            head.getWidth()[i] = 1;
            nil.incRef();
        }
        tmpChain = new Node[maxLevels];
        tmpSteps = new int[maxLevels];
    }

    /**
     * Adds double to skiplist in O(log(N)) time.
     *
     * @param value
     */
    public void add(final double value) {
        // The scratch arrays are shared across calls, so add and remove are not reentrant and not
        // thread-safe.
        Node chain[] = tmpChain;
        int steps_at_level[] = tmpSteps;
        for (int i = 0; i < tmpSteps.length; ++i) {
            steps_at_level[i] = 0;
        }
        // chain stores the last visited node at the given level.
        // Find the last visited node
        Node node = head;
        for (int level = maxLevels - 1; level >= 0; --level) {
            Node next_at_level = node.getNext()[level];
            // Because compareTo is reversed, this advances while the next value is less than or
            // equal to the new one, so equal values are inserted after existing ones.
            while (next_at_level.compareTo(value) >= 0) {
                // Counts how many bottom-level positions were skipped at this level; used below to
                // split widths.
                steps_at_level[level] += node.getWidth()[level];
                node = next_at_level;
                next_at_level = node.getNext()[level];
            }
            chain[level] = node;
        }

        // Geometric level choice: a uniform draw in (0,1] gives 1 with probability one half, 2
        // with one quarter, and so on, capped at maxLevels.
        final int size = Math.min(maxLevels, 1 - (int) log2(urand()));
        Node newnode = new Node(value, size);
        int steps = 0;
        for (int level = 0; level < size; ++level) {
            final Node prevnode = chain[level];
            newnode.getNext()[level] = prevnode.getNext()[level];
            prevnode.getNext()[level] = newnode;
            newnode.incRef();
            // steps is the distance from chain[level] to the new node at this level; the new node
            // takes the rest of the old span, e.g. old width 5 with steps 2 leaves width 3.
            newnode.getWidth()[level] = prevnode.getWidth()[level] - steps;
            prevnode.getWidth()[level] = steps + 1;
            // Steps from lower levels accumulate because each higher predecessor lies further left
            // of the new node.
            steps += steps_at_level[level];
        }
        for (int level = size; level < maxLevels; ++level) {
            // Levels above the new node's height just span one more element.
            chain[level].getWidth()[level] += 1;
        }
        ++this.size;
    }

    /**
     * Returns i-th smallest value from the skiplist in O(log(N)) time, where N is the skiplist size.
     *
     * @param i index
     * @return the i-th element
     */
    public double get(int i) {
        if (!(0 <= i && i < size)) {
            throw new ArrayIndexOutOfBoundsException("No such indices.");
        }
        Node node = head;
        // Widths count from the head sentinel, so index 0 is one step from the head.
        i += 1;
        for (int level = maxLevels - 1; level >= 0; --level) {
            // Each level advances while the next jump does not overshoot the target; the remainder
            // is finished on lower levels and reaches 0 at the target.
            while (node.getWidth()[level] <= i) {
                i -= node.getWidth()[level];
                node = node.getNext()[level];
            }
        }
        return node.getValue();
    }

    /**
     * Removes one occurrence of double from skiplist. If the value is not present, no-op.
     *
     * @param value
     */
    public void remove(final double value) {
        final Node chain[] = tmpChain;
        // Find the last visited node
        Node node = head;
        for (int level = maxLevels - 1; level >= 0; --level) {
            Node next_at_level = node.getNext()[level];
            // Strict comparison stops before the first node equal to value, so that node is
            // chain[0].getNext()[0].
            while (next_at_level.compareTo(value) > 0) {
                node = next_at_level;
                next_at_level = node.getNext()[level];
            }
            chain[level] = node;
        }
        // Plain == means NaN is never found and removing it is a no-op; reaching NIL is treated
        // as not found, even though its stored value is 0.
        if (chain[0].getNext()[0].isNil() || value != chain[0].getNext()[0].getValue()) {
            return;
        }
        final int size = chain[0].getNext()[0].getLevels();
        for (int level = 0; level < size; ++level) {
            final Node prevnode = chain[level];
            final Node tmpnode = prevnode.getNext()[level];
            // The predecessor absorbs the removed node's span minus the removed element itself.
            prevnode.getWidth()[level] += tmpnode.getWidth()[level] - 1;
            prevnode.getNext()[level] = tmpnode.getNext()[level];
            // Unlinking before destroy stops destroy from following this link into the rest of the
            // list.
            tmpnode.getNext()[level] =  null;
            tmpnode.destroy();
        }
        // Higher levels skipped over the removed element and lose one position.
        for (int level = size; level < maxLevels; ++level) {
            chain[level].getWidth()[level] -= 1;
        }
        --this.size;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private double log2(final double value) {
        return Math.log(value) / Math.log(2);
    }

    private double urand() {
        return Math.random();
    }

    private int rand() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    protected static class Node implements Serializable {
        private double value;
        private final int levels;
        private boolean isNil;
        // A trick to prevent infinite recursive calls to destroy when linked list has cycles
        private int refCount;
        private final Node[] next;
        // Number of steps for each level
        private final int[] width;

        Node(double value, int levels) {
            this.value = value;
            this.levels = levels;
            this.isNil = false;
            this.refCount = 0;
            next = new Node[levels];
            width = new int[levels];
        }

        public Node[] getNext() {
            return next;
        }

        public double getValue() {
            return value;
        }

        public int[] getWidth() {
            return width;
        }

        public boolean isNil() {
            return isNil;
        }

        public int getLevels() {
            return levels;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public void setIsNil(boolean isNil) {
            this.isNil = isNil;
        }

        public void incRef() {
            ++refCount;
        }

        public void decRef() {
            --refCount;
        }

        /* Comparison is reversed because there's a NIL node */
        public int compareTo(final double value) {
            if (isNil) {
                return -1;
            }
            return Double.compare(value, this.value);
        }

        public void destroy() {
            // Shared nodes only lose a reference; the last holder recurses through remaining
            // links.
            if (refCount <= 1) {
                for (int i = 0; i < levels; ++i) {
                    if (getNext()[i] != null) {
                        getNext()[i].destroy();
                    }
                }
            } else {
                decRef();
            }
        }

        @Override
        public String toString() {
            if (isNil) {
                return "NIL";
            }
            return Double.toString(value);
        }
    }
}

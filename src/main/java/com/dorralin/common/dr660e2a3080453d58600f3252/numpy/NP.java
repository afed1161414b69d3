package com.dorralin.common.dr660e2a3080453d58600f3252.numpy;

import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRArrayList;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRList;

import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The numpy functions the time series estimators use, over DRList. Each returns a new list and
 * leaves its arguments unchanged.
 */
public final class NP {

    private NP() {
    }

    /**
     * x[mask(x)]: the elements that pass, in their order.
     */
    public static <T extends Comparable<? super T>> DRList<T> filter(DRList<T> x, Predicate<? super T> mask) {
        // The elements themselves are added, not copies.
        DRList<T> result = new DRArrayList<>();
        for (T item : x) {
            if (mask.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * np.unique: the distinct values, sorted ascending.
     */
    public static <T extends Comparable<? super T>> DRList<T> unique(DRList<T> x) {
        // The TreeSet compares with compareTo, so values that compare equal collapse into one. A
        // null element throws.
        return new DRArrayList<>(new TreeSet<>(x));
    }

    /**
     * np.append: a followed by b.
     */
    public static <T extends Comparable<? super T>> DRList<T> append(DRList<T> a, DRList<T> b) {
        DRList<T> result = new DRArrayList<>(a);
        result.addAll(b);
        return result;
    }

    /**
     * np.digitize(x, bins) for ascending bins (right=False): for each value the i with
     * bins[i-1] <= value < bins[i], that is 0 below the first bin and bins.size() at or past the
     * last. With bins [10,20,30], values 10, 25, 5 give 1, 2, 0.
     */
    public static <T extends Comparable<? super T>> DRList<Long> digitize(DRList<T> x, DRList<T> bins) {
        DRList<Long> result = new DRArrayList<>(x.size());
        for (T value : x) {
            // number of bins <= value
            int low = 0;
            int high = bins.size();
            while (low < high) {
                // The unsigned shift keeps the midpoint right if low + high overflows int.
                int mid = (low + high) >>> 1;
                // Using <= puts a value equal to a bin after that bin: 10 with [10,20,30] gives 1.
                // The binary search is only correct when bins are ascending.
                if (bins.get(mid).compareTo(value) <= 0) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            result.add((long) low);
        }
        return result;
    }
}

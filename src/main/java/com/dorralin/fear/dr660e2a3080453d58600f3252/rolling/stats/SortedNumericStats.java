/*
 * Tracks the min, max and median of a rolling window by keeping a sorted array of its non-NaN
 * values beside the inherited deque. The added and removedFirst hooks insert or remove each value
 * by binary search and refresh min and max from the ends of the array, while NaN values only
 * change nanCount. The sorted count is the deque size minus nanCount. Because the hooks run after
 * the deque has changed, that count already includes an added value and excludes a removed one.
 * execute returns the chosen statistic as a number, or as text when the output type is 'C'.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NumericExecutionParams;

import java.util.Arrays;
import java.util.Set;

public class SortedNumericStats extends RollingFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Kept so that copy can build a new instance with the same starting capacity.
     */
    private final int size;

    private double[] window;
    private double min = Double.NaN;
    private double max = Double.NaN;
    private int nanCount = 0;

    public SortedNumericStats(String parent, int size) {

        // Sorted buffer of the non-NaN window values, twice the window size
        window = new double[size * 2];
        // Slots at and beyond the sorted count start as NaN.
        Arrays.fill(window, Double.NaN);

        setAggregates(parent);
        this.size = size;
    }

    @Override
    public void added(FeatureSource features) {
        double value = features.get(0).getDoubleValue();
        if (!Double.isNaN(value)) {
            // hi is the old sorted count, which is the slot the new value may reach, and the array
            // grows when that slot falls outside it.
            int hi = getWindowSize() - 1;
            if (hi >= window.length) {
                windowDoubling();
            }
            binaryInsertToWindow(value, 0, hi);
            min = window[0];
            // After the insert the largest value sits at index hi; for example, [1,3,5] plus 4
            // gives [1,3,4,5] and a max of 5.
            max = window[hi];
        } else
            nanCount++;
    }

    @Override
    public void removedFirst(FeatureSource features) {
        double value = features.get(0).getDoubleValue();
        if (Double.isNaN(value))
            nanCount--;
        else {
            // Reset so that a window emptied of values reports NaN for min and max.
            min = Double.NaN;
            max = Double.NaN;
            int size = getWindowSize();
            // The count already excludes the removed value, so size is the last index of the old
            // sorted values.
            binaryRemoveFromWindow(value, 0, size);
            if (size > 0) {
                min = window[0];
                max = window[size - 1];
            }

        }
    }


    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {

        if (!(params instanceof NumericExecutionParams))
            throw new IllegalArgumentException("Illegal execution params");

        NumericExecutionParams numericParams = (NumericExecutionParams) params;

        // Output type 'C' returns the same number formatted with Double.toString.
        if (numericParams.getOutputType() == 'C') {
            return new StringFeature(params.getFeatureName(),
                    Double.toString(calculate((NumericExecutionParams) params)));
        }

        return new NumericFeature(params.getFeatureName(),
                calculate((NumericExecutionParams) params));
    }

    @Override
    public RollingBasedFeature copy() {
        return new SortedNumericStats(getAggregates()[0], size);
    }

    private double calculate(NumericExecutionParams params) {

        // With no non-NaN values, every statistic is NaN.
        if (getWindowSize() == 0)
            return Double.NaN;

        double value;

        switch (params.getExecution()) {
            case MIN:
            case MIN2:
                // MIN2 and MAX2 return the same cached bounds as MIN and MAX.
                value = min;
                break;
            case MAX:
            case MAX2:
                value = max;
                break;
            case MEDIAN:
                int size = getWindowSize();
                // For example, [1,3,4,5] has size 4 and index 2, so the median is (3+4)/2 = 3.5,
                // while [1,3,5] gives window[1] = 3.
                int indexOfMedian = size / 2;

                if (size % 2 != 0) {
                    // Odd number of elements
                    value = window[indexOfMedian];
                } else {
                    // Even number
                    value = (window[indexOfMedian - 1] + window[indexOfMedian]) / 2;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported [" + params.getExecution() + "] execution");
        }

        if (params.isLogTransform())
            value = Math.log(value);

        return value;
    }

    private int getWindowSize() {
        return size() - nanCount;
    }

    private void binaryInsertToWindow(double value, int lo, int hi) {
        if (lo >= hi) {
            // The search has narrowed to one slot; hi may be lo-1 after a mid-1 step, so the
            // larger index is taken.
            int pos = Math.max(hi, lo);
            int size = getWindowSize() - 1;
            // Steps past a smaller value, reading only below the old sorted count so unfilled
            // slots are never compared. For example, [1,3,5] plus 4 ends at pos 2 holding 5, which
            // is not smaller, so 5 shifts right and 4 goes in at 2.
            if (size > 0 && pos < size && window[pos] < value) {
                pos++;
            }
            if (pos != size) {
                System.arraycopy(window, pos, window, pos + 1, size - pos);
            }
            window[pos] = value;
            return;
        }

        int mid = (hi - lo) / 2 + lo;
        if (window[mid] < value) {
            binaryInsertToWindow(value, mid + 1, hi);
        } else if (window[mid] > value) {
            binaryInsertToWindow(value, lo, mid - 1);
        } else {
            // On an equal value, shift from mid and place the duplicate there, which keeps the
            // array sorted.
            System.arraycopy(window, mid, window, mid + 1, getWindowSize() - 1 - mid);
            window[mid] = value;
        }
    }


    private void binaryRemoveFromWindow(double value, int lo, int hi) {
        if (lo >= hi) {
            int pos = Math.max(hi, lo);
            // Requires an exact match by Double.compare, and a value not found in the array
            // throws.
            if (Double.compare(window[pos], value) != 0) {
                throw new RuntimeException(String.format("The removable value [%f] does not exist in the window", value));
            }
            removeFromWindow(pos);
            return;
        }

        int mid = (hi - lo) / 2 + lo;
        if (window[mid] < value) {
            binaryRemoveFromWindow(value, mid + 1, hi);
        } else if (window[mid] > value) {
            binaryRemoveFromWindow(value, lo, mid - 1);
        } else {
            removeFromWindow(mid);
        }
    }

    private void removeFromWindow(int pos) {
        int newSize = getWindowSize();
        if (pos != newSize) {
            // Closes the gap, after which the old last slot is cleared to NaN.
            System.arraycopy(window, pos + 1, window, pos, newSize - pos);
        }
        window[newSize] = Double.NaN;
    }

    private void windowDoubling() {
        // Doubles the capacity and copies the sorted values to the same positions.
        double[] newWindow = new double[window.length * 2];
        System.arraycopy(window, 0, newWindow, 0, window.length);
        window = newWindow;
    }

    @Override
    public String toString() {
        return "SortedNumericStats{" +
                "source=" + Arrays.toString(getAggregates()) +
                ", window=" + Arrays.toString(window) +
                ", values=" + values() +
                ", size=" + size +
                ", min=" + min +
                ", max=" + max +
                ", nanCount=" + nanCount +
                '}';
    }
}

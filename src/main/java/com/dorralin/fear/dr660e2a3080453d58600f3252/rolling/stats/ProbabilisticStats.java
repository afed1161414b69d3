package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.common.dr660e2a3080453d58600f3252.collection.SkipList;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NumericExecutionParams;

import java.util.Set;

/**
 * Robust z-score: (last value - median) / robust std, with the median taken from a sorted skip
 * list of the non-missing values.
 */
public class ProbabilisticStats extends RollingFeature {

    // Constants to calculate standard deviation
    private static final double SQRT_PI_OVER_TWO = 1.2533141373155001;
    private static final double SCALE_MAD = 0.6744897501960817;
    // Constants for relative tolerance computation
    private static final double ATOL = 1e-08;
    private static final double RTOL = 1e-05;

    private final SkipList skipList;
    private final int expectedWindowSize;

    public ProbabilisticStats(String parentFeatureName, int expectedWindowSize) {
        setAggregates(parentFeatureName);
        this.expectedWindowSize = expectedWindowSize;

        // Skip list keeps the non-missing window values sorted for median lookups
        skipList = new SkipList(expectedWindowSize);
    }

    @Override
    public void added(FeatureSource source) {

        // Missing values never enter the skip list, so its size can be smaller than the window.
        if (skipList != null && !source.getFirst().isMissingValue()) {
            skipList.add(source.getFirstDouble());

        }
    }

    @Override
    public void removedFirst(FeatureSource source) {

        if (skipList != null && !source.getFirst().isMissingValue()) {
            skipList.remove(source.getFirstDouble());
        }
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        return new NumericFeature(params.getFeatureName(),
                calculate((NumericExecutionParams) params, outputMask));
    }

    @Override
    public RollingBasedFeature copy() {
        return new ProbabilisticStats(getAggregates()[0], expectedWindowSize);
    }

    private double calculate(NumericExecutionParams params, Set<Long> outputMask) {
        switch (params.getExecution()) {
            case ZSCORE2:
                return computeRobustZScore(params, outputMask);
            default:
                throw new UnsupportedOperationException(
                        "Unsupported execution [" + params.getExecution() + "].");
        }
    }

    private double computeRobustZScore(NumericExecutionParams params, Set<Long> outputMask) {
        // Do not calculate zscore2 for an empty window
        if (isWindowEmpty())
            return Double.NaN;

        // Get most recent value for current window
        double mostRecent = getLast().getFirstDouble();

        // Calculate standard deviation
        double approxStd = computeApproxStd();
        double median = computeMedian();

        // Obtain z-score by standardizing it
        // z-score = (value - median) / std2
        double result = mostRecent - median;

        // Corner cases
        double zscore = result / approxStd;
        // A difference within tolerance of zero gives 0 even when std is 0, so that 0/0 never
        // surfaces.
        if (isClose(result, 0))
            zscore = 0d;
        else if (Double.isInfinite(zscore))
            zscore = Double.NaN;

        return zscore;
    }

    /**
     * Check if two double values are equivalent within tolerance
     *
     * @param a result of some calculation
     * @param b reference value
     * @return true if a is within the tolerance of b
     */
    private boolean isClose(double a, double b) {
        // |a - b| <= (atol + rtol * |b|)
        return Math.abs(a - b) <= (ATOL + RTOL * Math.abs(b));
    }

    /**
     * Compute approximate std dev using median average deviation (MAD)
     *
     * @return approximate standard deviation
     */
    private double computeApproxStd() {
        // Compute robust estimate of standard deviation
        // First the MAD of the data
        double result = getMedianMedian();

        // When the MAD is below 0.01, it falls back to the mean absolute deviation times
        // sqrt(pi/2), which avoids dividing by a near-zero spread.
        if (result < 0.01) { // MAD is very small (i.e. approx 0.01)
            // Using mean of absolute deviations instead
            result = getMeanOfMean() * SQRT_PI_OVER_TWO;
        } else {
            // Scale MAD to give robust estimate std
            result = (result / SCALE_MAD);
        }

        return result;
    }

    /**
     * Median of the values held in the skip list
     *
     * @return median
     */
    private double computeMedian() {
        // Called only after the window is checked non-empty, so size >= 1 and the index lookups
        // stay in range.
        int size = skipList.size();
        int indexOfMedian = size / 2;
        double median;

        if (size % 2 != 0) {
            // Odd number of elements
            median = skipList.get(indexOfMedian);
        } else {
            // Even number
            median = (skipList.get(indexOfMedian - 1) + skipList.get(indexOfMedian)) / 2;
        }

        return median;
    }

    /**
     * Mean absolute deviation of the non-missing window values
     *
     * @return mean of mean
     */
    public double getMeanOfMean() {
        double res = 0.0;
        int winSize = 0;

        for (FeatureSource source : values()) {
            if (source.getFirst().isMissingValue())
                continue;
            winSize += 1;
            res += source.getFirstDouble();
        }

        // Guard for an all-missing window; both passes skip missing values consistently.
        if (winSize == 0) {
            return Double.NaN;
        }

        res /= winSize;

        double val = 0.0;
        for (FeatureSource source : values()) {
            if (source.getFirst().isMissingValue())
                continue;

            double temp = source.getFirstDouble() - res;
            val += Math.abs(temp);
        }

        return (val / winSize);
    }

    /**
     * Approximate median absolute deviation of the skip list values
     *
     * @return median of median
     */
    public double getMedianMedian() {

        // Handle trivial cases: empty skip list
        // return Nan and single value return 0.0
        if (skipList.size() == 0)
            return Double.NaN;
        // Sizes 1 to 4 are solved directly, since the walk below needs at least two values on each
        // side of the midpoint.
        if (skipList.size() == 1)
            return 0;
        if (skipList.size() == 2) {
            double res0 = skipList.get(0);
            double res1 = skipList.get(1);
            // Two values: median is their average, and each deviation is half the gap. Example:
            // {2, 6} gives 2.
            return ((res1 - res0) / 2);
        }
        if (skipList.size() == 3) {
            double res0 = skipList.get(0);
            double res1 = skipList.get(1);
            double res2 = skipList.get(2);

            // Three values: the deviations from the middle value are 0, a and b; their median is
            // min(a, b).
            return Math.min((res1 - res0), (res2 - res1));
        }
        if (skipList.size() == 4) {
            double res0 = skipList.get(0);
            double res1 = skipList.get(1);
            double res2 = skipList.get(2);
            double res3 = skipList.get(3);

            double median = (res1 + res2) / 2.0;
            res0 = median - res0;
            res1 = median - res1;
            res3 = res3 - median;

            // Four values: the inner two both sit at distance (res2-res1)/2 from the median; the
            // median deviation averages the 2nd and 3rd smallest deviations, and the 2nd comes
            // from the nearer outer element.
            if (res0 <= res3)
                return ((res1 + res0) / 2);
            else
                return ((res1 + res3) / 2);
        }

        // Approximate the median absolute deviation
        final int midpoint = skipList.size() / 2;

        // Odd and even sizes are handled separately
        if (skipList.size() % 2 == 1) {
            double res = skipList.get(midpoint);
            int count = 0;
            int leftIndex = midpoint - 1;
            int rightIndex = midpoint + 1;
            double leftDeviation = res - skipList.get(leftIndex);
            double rightDeviation = skipList.get(rightIndex) - res;

            // Assume that midpoint is the best bet to be our median, then
            // walk left one and right one comparing left vs right. The one closer
            // to the midpoint gets added to the result and checked again.
            for (int i = 0; i < (midpoint + 1); i++) {
                count += 1;
                if (leftDeviation <= rightDeviation) {
                    if (count == midpoint) {
                        // This is the decision point, so we exit
                        return (leftDeviation);
                    } else {
                        leftIndex -= 1;
                        leftDeviation = (res - skipList.get(leftIndex));
                    }
                } else {
                    if (count == midpoint) {
                        // This is the decision point, so we exit
                        return (rightDeviation);
                    } else {
                        rightIndex += 1;
                        rightDeviation = skipList.get(rightIndex) - res;
                    }
                }
            }
        } else {
            // Even size: the median is the average of the two middles; the left cursor starts at
            // midpoint-2 because the two middle deviations are equal and the first is counted in
            // the initial count of 1.
            double res = (skipList.get(midpoint) + skipList.get(midpoint - 1)) / 2.0;
            int count = 1;
            int leftIndex = midpoint - 2;
            int rightIndex = midpoint + 1;
            double leftDeviation = res - skipList.get(leftIndex);
            double rightDeviation = skipList.get(rightIndex) - res;
            double firstMiddleDeviation = 0.0;

            // Assume that midpoint is the best bet to be our median, and we use the average
            // of the two midpoints. Then walk left one and right one comparing left vs right.
            // The one closer to the midpoint gets added to the result and checked again.
            for (int i = 0; i < (midpoint + 1); i++) {
                count += 1;
                if (leftDeviation <= rightDeviation) {
                    if (count == midpoint - 1) {
                        // Store this value for later - occurs first
                        firstMiddleDeviation = leftDeviation;
                    } else if (count == midpoint) {
                        // This is the second to last so we end the iteration
                        return ((firstMiddleDeviation + leftDeviation) / 2.0);
                    }

                    leftIndex = leftIndex - 1;
                    leftDeviation = (res - skipList.get(leftIndex));
                } else {
                    if (count == midpoint - 1) {
                        // Store this value for later - occurs first
                        firstMiddleDeviation = rightDeviation;
                    } else if (count == midpoint) {
                        // This is the second to last so we end the iteration
                        return ((firstMiddleDeviation + rightDeviation) / 2.0);
                    }

                    rightIndex = rightIndex + 1;
                    rightDeviation = skipList.get(rightIndex) - res;
                }
            }
        }

        // Reached only if the walk ends without hitting the decision count.
        return Double.NaN;
    }

    private boolean isWindowEmpty() {
        for (FeatureSource source : values()) {
            if (!source.getFirst().isMissingValue())
                return false;
        }

        return true;
    }
}

/*
 * Computes the mean, standard deviation or z-score of the numeric values in the inherited rolling
 * window, reading the first element of each window entry as a double. execute checks the parameter
 * type and wraps the result of calculate in a NumericFeature. calculate picks the statistic from
 * the execution kind and can apply a natural log to it. Every sum, count and deviation loop skips
 * NaN entries, and a window holding only NaN values yields 1 when flags are extracted and NaN
 * otherwise. When the parameters carry weights, the mean and standard deviation switch to their
 * weighted forms.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NumericExecutionParams;

import java.util.Set;

public class NumericStats extends RollingFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Tolerance for the z-score corner case: both the deviation of the last value and the std must
     * fall below it for the result to be 0.
     */
    private static final double EPS = 1e-12;

    public NumericStats(String parent) {
        // Only one aggregate name is set, and copy reads it back as element 0 to build an
        // equivalent instance.
        setAggregates(parent);
    }

    public Double getValue(FeatureSource source) {
        // Only the first value of each source counts, and every caller tests the returned Double
        // with isNaN.
        return source.get(0).getDoubleValue();
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {

        // Any other parameter type is rejected before the cast below.
        if (!(params instanceof NumericExecutionParams))
            throw new IllegalArgumentException("Illegal execution params");

        return new NumericFeature(params.getFeatureName(), calculate((NumericExecutionParams) params, outputMask));
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy gets a new empty window, so no entries are carried over.
        return new NumericStats(getAggregates()[0]);
    }

    private double calculate(NumericExecutionParams params, Set<Long> outputMask) {

        double[] currentSumAndCount;
        double currentSum, currentCount;
        double mean, std, zscore;

        // Checked first so that no branch below divides by a zero count.
        if (isWindowEmpty()) {
            return params.isExtractFlags() ? 1 : Double.NaN;
        }

        switch (params.getExecution()) {
            case MEAN:
                if (params.getWeights() != null) {
                    currentSumAndCount = calculateWeightedWindowSumAndWeightAndCount(params);
                } else {
                    currentSumAndCount = calculateWindowSumAndCount();
                }
                // Weighted gives the sum of w*x over the sum of w, and unweighted gives the sum
                // over the count. For example, 2, 4 and NaN unweighted give 6/2 = 3.
                zscore = currentSumAndCount[0] / currentSumAndCount[1];
                break;
            case STD:
            case STD2:
                // Calculate weighted std
                if (params.getWeights() != null) {
                    currentSumAndCount = calculateWeightedWindowSumAndWeightAndCount(params);
                    currentSum = currentSumAndCount[0];
                    double currentSumOfWeights = currentSumAndCount[1];
                    currentCount = currentSumAndCount[2];

                    // A single value: regular std is nan, apply the same to weighted std
                    if (currentCount == 1.0) {
                        // With one value the weighted denominator below would be zero, so the
                        // result is NaN, as with the unweighted sample std.
                        zscore = Double.NaN;
                        break;
                    }

                    // For example, values 1 and 3 with weight 1 each give a weighted mean of 2 and
                    // a squared sum of 2. The denominator is 2*(2-1)/2 = 1, so the std is sqrt(2)
                    // ≈ 1.414, the same as the unweighted sample std.
                    double meanWeighted = currentSum / currentSumOfWeights;
                    double sumSTDWeighted = 0d;
                    // Find (w_1(x_1 - meanWeighted )^2 + w_2(x_2 - meanWeighted)^2 + ... + w_n(x_n-meanWeighted)^2)
                    // in einsum terms: (x - m)' *(I * W)*(x-m)
                    for (FeatureSource source : values()) {
                        Double x = getValue(source);

                        // Skip nan as 0*nan always return nan
                        if (Double.isNaN(x))
                            continue;

                        sumSTDWeighted += params.getWeights().getWeight(source) * Math.pow(x - meanWeighted, 2);
                    }
                    // Weighted std is sqrt( sum(w_i*(x_i-meanWeighted)^2) / (W*(m-1)/m) )
                    zscore = Math.sqrt(sumSTDWeighted / (currentSumOfWeights * (currentCount - 1) / currentCount));
                    break;
                }

                // Reached only when no weights are given.
                currentSumAndCount = calculateWindowSumAndCount();
                currentSum = currentSumAndCount[0];
                currentCount = currentSumAndCount[1];

                // Sample std dividing by N-1, so a single non-NaN value gives 0/0 = NaN. For
                // example, 2, 4 and 6 give a mean of 4, a squared sum of 8 and a std of sqrt(8/2)
                // = 2.
                mean = currentSum / currentCount;

                double sumSTD = 0d;
                // Find (x_1-mean)^2+(x_2-mean)^2+...+(x_n-mean)^2
                for (FeatureSource source : values()) {
                    Double x = getValue(source);

                    // Skip nan as 0*nan always return nan
                    if (Double.isNaN(x))
                        continue;

                    sumSTD += Math.pow(x - mean, 2);
                }

                // sqrt( sum((x_i-mean)^2 / (N-1) )
                zscore = Math.sqrt(sumSTD / (currentCount - 1));
                break;
            case ZSCORE:
                // Calculate mean
                currentSumAndCount = calculateWindowSumAndCount();
                currentSum = currentSumAndCount[0];
                currentCount = currentSumAndCount[1];

                mean = currentSum / currentCount;

                std = 0d;
                for (FeatureSource source : values()) {
                    Double x = getValue(source);

                    // Skip nan as 0*nan always return nan
                    if (Double.isNaN(x))
                        continue;

                    std += Math.pow(x - mean, 2);
                }
                // Unlike STD, this divides by the count, giving a population std. For example, 2,
                // 4 and 6 give sqrt(8/3) ≈ 1.633.
                std = Math.sqrt(std / currentCount);

                // Obtain z-score by standardizing it
                // z-score = (value - mean) / std
                double value = getLast().getFirstDouble();
                // Deviation of the newest entry from the mean. For example, a last value of 6 with
                // mean 4 gives 2/1.633 ≈ 1.225. A near-zero deviation with a near-zero std gives
                // 0, and otherwise a std of exactly 0 gives NaN.
                zscore = value - mean;

                // Corner cases
                if (Math.abs(zscore) < EPS && std < EPS)
                    zscore = 0d;
                else if (std == 0d)
                    zscore = Double.NaN;
                else
                    zscore /= std;
                break;
            // STD2 shares the STD path, and any other execution kind throws here.
            default:
                throw new UnsupportedOperationException("Unsupported [" + params.getExecution() + "] execution");
        }

        // Applied to every statistic, so Math.log turns a negative result into NaN and 0 into
        // -Infinity.
        if (params.isLogTransform())
            zscore = Math.log(zscore);

        return zscore;
    }

    /**
     * True when the window has no entries or only NaN values.
     */
    private boolean isWindowEmpty() {
        for (FeatureSource source : values()) {
            Double x = getValue(source);

            if (!Double.isNaN(x))
                return false;
        }

        return true;
    }

    /**
     * Returns {sum, count} over the non-NaN values, with the count stored as a double.
     */
    private double[] calculateWindowSumAndCount() {
        double sum = 0;
        int count = 0;

        for (FeatureSource source : values()) {
            Double e = getValue(source);

            // Skip nan to calculate mean
            if (Double.isNaN(e)) {
                continue;
            }

            sum += e;
            count += 1;
        }

        return new double[]{sum, count};
    }


    /**
     * Returns {sum of value*weight, sum of weights, count} over the non-NaN values, looking up
     * each weight per source from the parameters.
     */
    private double[] calculateWeightedWindowSumAndWeightAndCount(NumericExecutionParams params) {
        double weightedSum = 0d;
        double sumOfWeighs = 0d;
        int count = 0;

        for (FeatureSource source : values()) {
            Double e = getValue(source);

            // Skip nan to calculate mean
            if (Double.isNaN(e))
                continue;

            Double weight = params.getWeights().getWeight(source);
            weightedSum += e * weight;
            sumOfWeighs += weight;
            count++;
        }

        return new double[]{weightedSum, sumOfWeighs, count};
    }

    @Override
    public String toString() {
        // Lists the first value of every window entry, NaN included, such as [1.0,NaN,3.0].
        StringBuilder sb = new StringBuilder("[");

        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(',');
            }

            Double v = getValue(get(i));
            sb.append(v);
        }

        sb.append("]");

        return sb.toString();
    }
}

/*
 * Computes one number from a rolling window of a single parent feature: the log of the newest
 * value, the difference between the two newest entries, a seasonal difference against a value
 * about one period back, and finite-difference velocity and acceleration. execute picks the
 * calculation from the runtime type of the params and wraps the resulting double in a
 * NumericFeature under the params' feature name. The window contents and accessors (getFirst,
 * getLast, size, values, descendingIterator) come from the RollingFeature parent, so every
 * calculation reads the same window state.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.WindowUtil;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.SeasonalDiffExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.SimpleExecutionParams;

import java.util.Iterator;
import java.util.Set;

/*
 * TransformRollingFeature receives a parent feature and provides transformation of data
 */
public class TransformRollingFeature extends RollingFeature {
    private static final long serialVersionUID = 1L;

    /**
     * The single parent name becomes the aggregate list, and copy relies on it sitting at index 0.
     */
    public TransformRollingFeature(String parent) {
        setAggregates(parent);
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {
        // The two supported params types are tested in this order, and any other type ends in an
        // UnsupportedOperationException naming its class.
        if (params instanceof SeasonalDiffExecutionParams) {
            return new NumericFeature(params.getFeatureName(), calculateSeasonalDiff((SeasonalDiffExecutionParams) params));
        } else if (params instanceof SimpleExecutionParams) {
            return new NumericFeature(params.getFeatureName(), calculate((SimpleExecutionParams) params));
        } else {
            throw new UnsupportedOperationException(String.format("The execution is not supported for %s", params.getClass()));
        }
    }

    @Override
    public RollingBasedFeature copy() {
        // The copy is rebuilt from the parent name alone through the constructor.
        return new TransformRollingFeature(this.getAggregates()[0]);
    }

    private double calculate(final SimpleExecutionParams params) {
        // NaN is what SEQ_DIFF returns when the window holds fewer than two entries, because that
        // case leaves result untouched.
        double result = Double.NaN;
        switch (params.getExecution()) {
            case LOG:
                double value = this.getLast().getFirstDouble();
                // Zero and negative values give NaN instead of the -Infinity or NaN that Math.log
                // would return.
                result = value <= 0d ? Double.NaN : Math.log(value);
                break;
            case SEQ_DIFF:
                // Newest minus the one before it, read from the descending iterator, so a window
                // ending 4, 7 gives 3.
                if (this.size() > 1) {
                    Iterator<FeatureSource> descendingIterator = this.descendingIterator();
                    double last = descendingIterator.next().getFirstDouble();
                    result = last - descendingIterator.next().getFirstDouble();
                }
                break;
            case VELOCITY:
                result = calculateVelocity();
                break;
            case ACCELERATION:
                result = calculateAcceleration();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported [" + params.getExecution() + "] execution");
        }

        return result;
    }

    private double calculateSeasonalDiff(SeasonalDiffExecutionParams params) {

        // The lookup date is derived from the newest timestamp and the period, and the window must
        // reach back to it or NaN is returned.
        final long lastTimestamp = this.getLast().getTimestamp().getMilliseconds();
        long lookupDate = TimeUtils.find(lastTimestamp, params.getPeriod(), false);

        if (lookupDate < this.getFirst().getTimestamp().getMilliseconds())
            return Double.NaN;

        // Repeats the step while the lookup date is still after the newest entry, so the search
        // starts inside the window.
        while (lookupDate > this.getLast().getTimestamp().getMilliseconds()) {
            lookupDate = TimeUtils.find(lookupDate, params.getPeriod(), false);
        }

        // The value near the lookup date is searched forward within the tolerance, with the
        // replacement used for the first season, and the newest value minus that value is the
        // result.
        Double prevSeasonValue = findPreviousValueRecursive(
                lookupDate,
                params.getToleranceInMiliseconds(),
                params.getFirstSeasonalReplacement(), true, params.getPeriod(), WindowUtil.AsofDirection.FORWARD
        );

        return this.getLast().getFirstDouble() - prevSeasonValue;
    }

    /**
     * Calculates velocity of ROC
     * <p>
     * V(h) = 1/h3(11/6*V2(t) – 3*V2(t-h) + 3/2*V2(t-2h) – 1/3*V2(t-3h))
     */
    private double calculateVelocity() {
        // Coefficients for the two-point case, overwritten below for the three-point case.
        double[] coef = {1.0, -1.0};

        int winSize = 0;
        // Sized to the whole window, but NaN entries are skipped, so only the first winSize slots
        // are filled and later values shift down; the highest filled index is treated as the
        // newest.
        double[] values = new double[size()];

        for (FeatureSource source : values()) {
            Double x = getValue(source);
            if (Double.isNaN(x)) continue;
            values[winSize++] = x;
        }

        // The stencil depends on how many valid values exist: none gives NaN, one gives 0, two
        // gives newest minus previous, three uses 1.5, -2, 0.5 (values 1, 4, 9 give 13.5 - 8 + 0.5
        // = 6), and four or more use only the newest four.
        switch (winSize) {
            case 0:
                return Double.NaN;
            case 1:
                return 0.0;
            case 2:
                return coef[0] * values[1] + coef[1] * values[0];
            case 3:
                coef[0] = 1.5;
                coef[1] = -2;
                double coef2 = 0.5;
                return coef[0] * values[2] + coef[1] * values[1] + coef2 * values[0];
            default:
                // Divisors are written as doubles so the fractions are not truncated to integers;
                // values 1, 4, 9, 16 give 29.33 - 27 + 6 - 0.33 = 8.
                double[] coefficients = new double[]{11 / 6.0, -3.0, 3 / 2.0, -1 / 3.0};
                double sum = 0;
                for (int i = 0; i < coefficients.length; ++i) {
                    sum += coefficients[i] * values[winSize - 1 - i];
                }
                return sum;
        }
    }

    /**
     * Reads the double of the first element of a source, the same value the window calculations
     * work on.
     */
    private Double getValue(FeatureSource source) {
        return source.get(0).getDoubleValue();
    }

    /**
     * Calculates acceleration of ROC
     * <p>
     * V(h) = 1/h2(2*V(t) – 5*V(t – h) + 4*V(t – 2h) – 1*V(t – 3h))
     */
    private double calculateAcceleration() {
        // Second-difference coefficients for exactly three valid values, with the newest value at
        // the highest index.
        double[] coef = {1.0, -2.0, 1.0};

        int winSize = 0;
        double[] values = new double[size()];
        for (FeatureSource source : values()) {
            Double x = getValue(source);
            if (Double.isNaN(x)) continue;
            values[winSize++] = x;
        }

        // Fewer than three valid values give 0 and none gives NaN; values 1, 4, 9 give 9 - 8 + 1 =
        // 2, and with 16 added the four-point stencil gives 32 - 45 + 16 - 1 = 2.
        switch (winSize) {
            case 0:
                return Double.NaN;
            case 1:
            case 2:
                return 0.0;
            case 3:
                return coef[0] * values[2] + coef[1] * values[1] + coef[2] * values[0];
            default:
                double[] coefficients = new double[]{2.0, -5.0, 4.0, -1.0};
                double sum = 0;
                for (int i = 0; i < coefficients.length; ++i) {
                    sum += coefficients[i] * values[winSize - 1 - i];
                }
                return sum;
        }
    }

}

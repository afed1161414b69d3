/*
 * Computes either a mean-style statistic or a lag value over the rolling window of one column,
 * chosen by the runtime type of the execution params. With fractional params, it returns the
 * window's sum over its size, or, with a compared label, the fraction of rows equal to that label.
 * With lag params, it returns the value a fixed number of rows back, or a 0/1 flag telling whether
 * that value is missing.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.MissingFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.FractionalComparedExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.LagExecutionParams;

import java.util.Arrays;
import java.util.Set;

public class MixedStats extends RollingFeature {
    private static final long serialVersionUID = 1L;

    public MixedStats(String aggregate) {
        setAggregates(aggregate);
    }

    @Override
    public Feature execute(ExecutionParams executionParams, FeatureSource currentRow, Set<Long> masked) {
        if (executionParams instanceof FractionalComparedExecutionParams) {
            return new NumericFeature(executionParams.getFeatureName(),
                                      calculate((FractionalComparedExecutionParams)executionParams));
        } else if (executionParams instanceof LagExecutionParams){
            LagExecutionParams params = (LagExecutionParams) executionParams;
            return calculateLag(executionParams.getFeatureName(), params);
        } else {
            throw new UnsupportedOperationException(
                String.format("The execution is not supported for %s", executionParams.getClass()));
        }    
    }

    @Override
    public RollingBasedFeature copy() {
        return new MixedStats(getAggregates()[0]);
    }

    /**
     * A window whose rows are all missing gives 0 for a label fraction, since nothing can match,
     * and NaN otherwise; an empty window gives NaN in both cases.
     */
    private double calculate(FractionalComparedExecutionParams executionParams) {
        if (isEmptyWindow()) {
            if (executionParams.isComparableLabelPresent() && !values().isEmpty()) {
                return 0;
            }
            return Double.NaN;
        }

        double result = 0;
        int equalsError = 0;

        // The divisor is the full size(), so missing and NaN rows lower the mean: [1, NaN, 3]
        // gives 4/3, and with label "1", [1, 0, 1] gives 2/3.
        for (FeatureSource rowSource : values()) {
            Feature feature = rowSource.get(0);

            if (!executionParams.isComparableLabelPresent()) {
                if (!Double.isNaN(feature.getDoubleValue())) {
                    result += feature.getDoubleValue();
                }
                continue;
            }

            if (feature.getValueType() == Feature.Type.STRING) {
                if (executionParams.getComparedString().equals(feature.getStringValue())) {
                    equalsError += 1;
                }
                continue;
            }

            final String sComparable = executionParams.getComparedString();
            final double dComparable;
            // The label is reinterpreted per row: "true"/"false" in any case become 1/0, and any
            // other text must parse as a double.
            if ("true".equalsIgnoreCase(sComparable) || "false".equalsIgnoreCase(sComparable)) {
                dComparable = Boolean.parseBoolean(sComparable) ? 1.0 : 0.0;
            } else {
                dComparable = Double.parseDouble(sComparable);
            }

            if (Double.compare(dComparable, feature.getDoubleValue()) == 0) {
                equalsError += 1;
            }

        }
        result = executionParams.isComparableLabelPresent() ? equalsError : result;
        return result / size();
    }

    private Feature calculateLag(String featureName, LagExecutionParams params){
        // Counts back from the end of the window: with 5 rows and lag 2, the index is 3, the
        // second-newest row; a lag longer than the window makes it negative.
        final int index = this.size() - params.lagSize();

        if (params.isExtractFlags()){
            double result = 0;
            // The flag is 1 exactly when the non-flag path would not return a present value; index
            // < 0 is tested before get, so no negative index is looked up.
            if (isEmptyWindow() || index < 0 || get(index).get(0).isMissingValue()) {
                result = 1;
            }
            return new NumericFeature(featureName, result);
        }

        if (isEmptyWindow() || index < 0){
            return new MissingFeature(featureName);
        }

        Feature result = get(index).get(0);
        return result.rename(featureName);
    }

    /**
     * True both for an empty window and for one holding only missing values.
     */
    private boolean isEmptyWindow() {
        for (FeatureSource rowSource : values()) {
            Feature feature = rowSource.get(0);
            if (!feature.isMissingValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MixedStats{" +
                "parents=" + Arrays.toString(getAggregates()) +
                ", window=" + this.values() +
                '}';
    }
}

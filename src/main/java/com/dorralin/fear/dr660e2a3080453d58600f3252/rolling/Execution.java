/*
 * Lists the statistics and transforms a rolling aggregation can compute, and acts as the factory
 * for their ExecutionParams. Each asXxxParams method wraps the constant, a feature name and
 * method-specific settings into one ExecutionParams subclass. Only asLagParams, asLagFlagParams
 * and asTextCountParams check the constant and throw UnsupportedOperationException on a mismatch;
 * the others accept any constant. The lag and naive builders don't pass the constant on at all.
 * Task turns configuration strings into these constants by upper-casing them before valueOf.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.FractionalComparedExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.LagExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NumericExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.SeasonalDiffExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.TextCountExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.WeightsToUse;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.io.Serializable;
import java.util.List;

public enum Execution implements Serializable {
    MIN, MIN2, MAX, MAX2, MEDIAN, MEAN, STD, STD2, LAG, VELOCITY, ACCELERATION, LOG, SEQ_DIFF, SEASONAL_DIFF,
    BINARY_MEAN, TEXT_COUNT, MOST_FREQUENT, N_UNIQUE, ENTROPY, NAIVE, AVERAGE, TOTAL, PROPORTION, ZSCORE, ZSCORE2, CHAR;

    public ExecutionParams asNumericParams(final String name) {
        // Same as the overload below, with the output type fixed to 'N'.
        return new NumericExecutionParams(name, this, false, false, 'N', null);
    }

    public ExecutionParams asNumericParams(final String name, final char outputType) {
        return new NumericExecutionParams(name, this, false, false, outputType, null);
    }

    public ExecutionParams asFractionalComparedParams(final String name,
            final boolean isComparableLabelPresent,
            final String comparedString) {
        return new FractionalComparedExecutionParams(name, this, isComparableLabelPresent, comparedString);
    }

    public ExecutionParams asLagParams(final String name, final int lag) {
        // MEAN.asLagParams(...) throws here, while LAG.asLagParams(...) succeeds.
        if (this != LAG) {
            throw new UnsupportedOperationException("Only LAG supports such method.");
        }
        return new LagExecutionParams(name, lag);
    }

    public ExecutionParams asLagFlagParams(final String name, final int lag, final boolean extractFlags) {
        if (this != LAG) {
            throw new UnsupportedOperationException("Only LAG supports such method.");
        }
        // Differs from asLagParams by forwarding the extractFlags choice along with a fixed false
        // argument.
        return new LagExecutionParams(name, lag, false, extractFlags);
    }

    public ExecutionParams asLogNumericParams(final String name,
            final boolean applyLog,
            final WeightsToUse.Weights weights) {
        // Accepts any constant and passes the weights object straight to the constructor.
        return new NumericExecutionParams(name, this, applyLog, false, weights);
    }

    public ExecutionParams asSeasonalDiffParams(final String name,
            final Tuples.TimeDelta period,
            final boolean firstSeasonalReplacement,
            final Double tolerance,
            final Tuples.TimeDelta timeStep) {
        // Tolerance is a boxed Double forwarded as is, so a null from Task.getTolerance reaches
        // the params object.
        return new SeasonalDiffExecutionParams(
                name, this, period, firstSeasonalReplacement, tolerance, timeStep);
    }

    public ExecutionParams asTextCountParams(final String name, final boolean isCharCounter) {
        if (this != TEXT_COUNT) {
            throw new UnsupportedOperationException("Only TEXT_COUNT supports such method.");
        }
        return new TextCountExecutionParams(name, this, isCharCounter);
    }

    /**
     * Describes a single period as a quantity and unit plus an intra-month method. This overload
     * and the two below never check which constant they are called on.
     */
    public ExecutionParams asNaiveParams(final String name,
            final int periodQty,
            final DRTimeUnit periodicityUnit,
            final double tolerance,
            final NaiveExecutionParams.INTRAMONTH_METHOD intramonth_method,
            final boolean extractFalgs,
            final NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events,
            final double rareEventCutoff) {
        return new NaiveExecutionParams(name,
                periodQty,
                periodicityUnit,
                tolerance,
                intramonth_method,
                extractFalgs,
                remove_special_events,
                rareEventCutoff
        );
    }

    /**
     * Takes a list of periods instead of one, and forwards the hasFallbackToSimpleNaive flag.
     */
    public ExecutionParams asNaiveParams(final String name,
            final List<Tuples.TimeDelta> periods,
            final boolean extractFalgs,
            final NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events,
            final double rareEventCutoff,
            final boolean hasFallbackToSimpleNaive) {
        return new NaiveExecutionParams(name,
                periods,
                extractFalgs,
                remove_special_events,
                rareEventCutoff,
                hasFallbackToSimpleNaive
        );
    }

    /**
     * Carries no period at all: only the flag, the special-event handling and the rare-event
     * cutoff.
     */
    public ExecutionParams asNaiveParams(final String name,
            final boolean extractFalgs,
            final NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events,
            final double rareEventCutoff) {
        return new NaiveExecutionParams(name,
                extractFalgs,
                remove_special_events,
                rareEventCutoff
        );
    }
}

package com.dorralin.prediction;

import java.io.Serializable;

/**
 * Immutable time series scoring options. A single forecast point request carries only the
 * forecast point; a forecast date range request (historical predictions) carries only the start
 * and end dates. Any of these may be null.
 */
public final class TimeSeriesOptions implements Serializable {
    private final String forecastPoint;
    private final String predictionStartDate;
    private final String predictionEndDate;
    /**
     * True means only forecastPoint may be set. False means only the start and end dates may be
     * set.
     */
    private final boolean singleForecastPointRequest;
    private final boolean computeIntervals;
    private final int predictionIntervalLength;
    private final boolean computeExplanations;

    /**
     * Builder values are copied at build time. Later builder changes do not affect options already
     * built, and one builder can build many.
     */
    private TimeSeriesOptions(Builder builder, boolean singleForecastPointRequest, String forecastPoint,
                              String predictionStartDate, String predictionEndDate) {
        this.singleForecastPointRequest = singleForecastPointRequest;
        this.forecastPoint = forecastPoint;
        this.predictionStartDate = predictionStartDate;
        this.predictionEndDate = predictionEndDate;
        this.computeIntervals = builder.computeIntervals;
        this.predictionIntervalLength = builder.predictionIntervalLength;
        this.computeExplanations = builder.computeExplanations;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getForecastPoint() {
        return forecastPoint;
    }

    public String getPredictionStartDate() {
        return predictionStartDate;
    }

    public String getPredictionEndDate() {
        return predictionEndDate;
    }

    public boolean isSingleForecastPointRequest() {
        return singleForecastPointRequest;
    }

    public boolean isComputeIntervals() {
        return computeIntervals;
    }

    public int getPredictionIntervalLength() {
        return predictionIntervalLength;
    }

    public boolean isComputeExplanations() {
        return computeExplanations;
    }

    /**
     * Intervals and explanations are off by default; the interval length defaults to 80, the
     * command line's default.
     */
    public static class Builder {
        private boolean computeIntervals = false;
        private int predictionIntervalLength = 80;
        private boolean computeExplanations = false;

        public Builder computeIntervals(boolean computeIntervals) {
            this.computeIntervals = computeIntervals;
            return this;
        }

        /**
         * Stored as given, with no range check.
         */
        public Builder predictionIntervalLength(int predictionIntervalLength) {
            this.predictionIntervalLength = predictionIntervalLength;
            return this;
        }

        public Builder computeExplanations(boolean computeExplanations) {
            this.computeExplanations = computeExplanations;
            return this;
        }

        /**
         * Without a forecast point, the engine detects it in each series from the data.
         */
        public TimeSeriesOptions buildSingleForecastPointRequest() {
            return buildSingleForecastPointRequest(null);
        }

        public TimeSeriesOptions buildSingleForecastPointRequest(String forecastPoint) {
            // Passing null gives the same result as the no-argument form.
            return new TimeSeriesOptions(this, true, forecastPoint, null, null);
        }

        /**
         * Requests predictions over the whole history, with no bound on either side.
         */
        public TimeSeriesOptions buildForecastDateRangeRequest() {
            return buildForecastDateRangeRequest(null, null);
        }

        /**
         * A null start or end means that bound is absent.
         */
        public TimeSeriesOptions buildForecastDateRangeRequest(String predictionStartDate, String predictionEndDate) {
            // Dates are kept as unparsed text. Neither their format nor their order is checked.
            return new TimeSeriesOptions(this, false, null, predictionStartDate, predictionEndDate);
        }
    }
}

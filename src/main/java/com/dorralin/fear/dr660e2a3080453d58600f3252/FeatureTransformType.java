/*
 * Names the kinds of feature transform and maps external transformer identifiers, written as
 * module.Class, onto them; several identifiers can share one constant, such as the plain and
 * Multiseries variants of a statistic.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

public enum FeatureTransformType {
    DATE_DERIVED_NUMERIC,
    DATE_DERIVED_STRING,
    NUMERIC_TO_CATEGORICAL,
    NUMERIC_STATS,
    PASS_THROUGH,
    DIFFERENCE,
    KTH_LAG_EXTRACTOR,
    AGGREGATED_BASELINE,
    SIMPLE_NAIVE,
    NAIVE_PREDICTIONS_V2,
    SEASONAL_NAIVE_ITERATIVE_MERGE,
    TARGET_TREND,
    BINARY_MEAN,
    TRANSFORM,
    TEXT_COUNT,
    CATEGORICAL_STATS,
    DURATION_FROM_PREVIOUS_EVENT,
    DURATION_TO_NEXT_EVENT,
    NEXT_EVENT_TYPE,
    PREVIOUS_EVENT_TYPE,
    EVENT_TYPE,
    EVENT_TYPE_NDAYS_FROM_CURRENT_DATE,
    EVENT_FLAG,
    CROSS_SERIES,
    INFLATED_VALUES,
    MASK_INFLATED_VALUES,
    DATA_QUALITY_AFFECTED,
    DATE_DURATION,
    HOUR_BASED_FEATURE,
    UNSUPPORTED;

    /**
     * Resolves in this order: the listed identifiers first, then an exact constant name through
     * valueOf, then UNSUPPORTED. Examples: "statistics.NumericStatsMultiseries" gives
     * NUMERIC_STATS, "PASS_THROUGH" gives PASS_THROUGH through valueOf, and "pass_through" matches
     * neither and gives UNSUPPORTED. DATE_DERIVED_NUMERIC, DATE_DERIVED_STRING and
     * NUMERIC_TO_CATEGORICAL have no identifier and are reachable only by their constant name.
     */
    public static FeatureTransformType getEnum(String value) {
        // A switch on a null String throws NullPointerException before any case is tried, so null
        // is not turned into UNSUPPORTED.
        switch (value) {
            case "statistics.NumericStats":
            case "statistics.NumericStatsMultiseries":
                return NUMERIC_STATS;
            case "pass_through.PassThrough":
                return PASS_THROUGH;
            case "postprocessing.Difference":
                return DIFFERENCE;
            case "lag_extractor.KthLagExtractor":
            case "lag_extractor.KthLagExtractorMultiseries":
                return KTH_LAG_EXTRACTOR;
            case "statistics.AggregatedBaseline":
            case "statistics.AggregatedBaselineMultiseries":
                return AGGREGATED_BASELINE;
            case "naive_prediction.NaivePredictionsV2":
                return NAIVE_PREDICTIONS_V2;
            case "naive_prediction.SimpleNaive":
                return SIMPLE_NAIVE;
            case "naive_prediction.SeasonalNaiveIterativeMerge":
                return SEASONAL_NAIVE_ITERATIVE_MERGE;
            case "target_trend.TargetTrend":
                return TARGET_TREND;
            case "statistics.BinaryMean":
            case "statistics.BinaryMeanMultiseries":
            // Naive binary predictors resolve to the same type as the binary mean statistics.
            case "naive_prediction.NaiveBinary":
            case "naive_prediction.NaiveBinaryMultiseries":
                return BINARY_MEAN;
            case "transform.Transform":
                return TRANSFORM;
            case "text.TextCount":
                return TEXT_COUNT;
            case "statistics.CategoricalStats":
            case "statistics.CategoricalStatsMultiseries":
                return CATEGORICAL_STATS;
            case "calendar.DurationFromPreviousEvent":
                return DURATION_FROM_PREVIOUS_EVENT;
            case "calendar.DurationToNextEvent":
                return DURATION_TO_NEXT_EVENT;
            case "calendar.NextEventType":
                return NEXT_EVENT_TYPE;
            case "calendar.PreviousEventType":
                return PREVIOUS_EVENT_TYPE;
            case "calendar.CalendarType":
                return EVENT_TYPE;
            case "calendar.EventTypeNDaysFromCurrentDate":
                return EVENT_TYPE_NDAYS_FROM_CURRENT_DATE;
            case "calendar.CalendarFlag":
                return EVENT_FLAG;
            case "cross_series.CrossSeriesPreprocessor":
            case "cross_series.CrossSeriesBinaryPreprocessor":
            case "cross_series.CrossSeriesValidationPreprocessor":
                return CROSS_SERIES;
            case "inflated_values.InflatedValuesPreprocessor":
                return INFLATED_VALUES;
            case "inflated_values.MaskInflatedValuesPreprocessor":
                return MASK_INFLATED_VALUES;
            case "statistics.DataQualityAffected":
                return DATA_QUALITY_AFFECTED;
            case "date.Duration":
                return DATE_DURATION;
            case "date.HourBasedFeatures":
                return HOUR_BASED_FEATURE;
            default:
                // valueOf is case-sensitive and throws IllegalArgumentException when nothing
                // matches; catching Exception turns that into UNSUPPORTED.
                try {
                    return FeatureTransformType.valueOf(value);
                } catch (Exception e) {
                    return UNSUPPORTED;
                }
        }
    }
}

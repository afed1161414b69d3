/*
 * Builds the error texts for forecast point and scoring start checks. Each message comes in a
 * variant that names the series id and one that does not.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.time;

public class TimeSeriesErrorMessages {
    /**
     * For an explicit forecast point that was given but not found; the value is inserted exactly
     * as passed.
     */
    public static String getMissingForecastPointErrorMessage(String forecastPoint) {
        return String.format("Could not find forecast point [%s] in the series provided.", forecastPoint);
    }

    public static String getMissingForecastPointErrorMessage(String forecastPoint, String seriesId) {
        return String.format("Could not find forecast point [%s] in the series with id [%s].", forecastPoint, seriesId);
    }

    /**
     * For when no forecast point was given and none could be detected;
     * getMissingSeriesForecastPointErrorMessage is the per-series form.
     */
    public static String getMissingForecastPointErrorMessage() {
        return "Could not automatically detect forecast point in the series provided.";
    }

    public static String getMissingSeriesForecastPointErrorMessage(String seriesId) {
        return String.format("Could not automatically detect forecast point in the series with id [%s].", seriesId);
    }

    /**
     * Parameter order differs from text order: the provided timestamp is printed first, then the
     * series start, then the nearest valid start.
     */
    public static String getInvalidStartPointForScoringErrorMessage(String seriesStartTimestamp, String providedStartScoringTimestamp, String nearestPossibleStartTimestamp) {
        return String.format("Provided start timestamp [%s] for scoring is invalid, because series provided starts from [%s] so nearest valid starting timestamp is [%s].", providedStartScoringTimestamp, seriesStartTimestamp, nearestPossibleStartTimestamp);
    }

    /**
     * As above, but the series id, though passed last, is printed between the provided timestamp
     * and the series start.
     */
    public static String getInvalidStartPointForScoringErrorMessage(String seriesStartTimestamp, String providedStartScoringTimestamp, String nearestPossibleStartTimestamp, String seriesId) {
        return String.format("Provided start timestamp [%s] for scoring is invalid, because series [%s] starts from [%s] so nearest valid starting timestamp is [%s].", providedStartScoringTimestamp, seriesId, seriesStartTimestamp, nearestPossibleStartTimestamp);
    }

    /**
     * The text order is provided point, series id, series start, nearest possible point, which
     * again differs from the parameter order.
     */
    public static String getInvalidForecastPointErrorMessage(String seriesStartTimestamp, String providedForecastPoint, String nearestPossibleForecastPoint, String seriesId) {
        return String.format("Provided forecast point [%s] for scoring is invalid, because series [%s] starts from [%s] so nearest valid starting timestamp is [%s].", providedForecastPoint, seriesId, seriesStartTimestamp, nearestPossibleForecastPoint);
    }

    public static String getInvalidForecastPointErrorMessage(String seriesStartTimestamp, String providedForecastPoint, String nearestPossibleForecastPoint) {
        return String.format("Provided forecast point [%s] for scoring is invalid, because series starts from [%s] so nearest valid starting timestamp is [%s].", providedForecastPoint, seriesStartTimestamp, nearestPossibleForecastPoint);
    }
}

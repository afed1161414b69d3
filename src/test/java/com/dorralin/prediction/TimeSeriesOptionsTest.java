package com.dorralin.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeSeriesOptionsTest {

    @Test
    void dateRangeRequestIsHistoricalAndKeepsItsBounds() {
        TimeSeriesOptions range = new TimeSeriesOptions.Builder()
                .buildForecastDateRangeRequest("2020-01-01", "2020-03-01");
        assertFalse(range.isSingleForecastPointRequest());
        assertEquals("2020-01-01", range.getPredictionStartDate());
        assertEquals("2020-03-01", range.getPredictionEndDate());
        assertNull(range.getForecastPoint());

        TimeSeriesOptions open = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(null, "2020-03-01");
        assertNull(open.getPredictionStartDate());
        assertEquals("2020-03-01", open.getPredictionEndDate());

        TimeSeriesOptions unbounded = TimeSeriesOptions.newBuilder().buildForecastDateRangeRequest();
        assertFalse(unbounded.isSingleForecastPointRequest());
        assertNull(unbounded.getPredictionStartDate());
        assertNull(unbounded.getPredictionEndDate());
    }

    @Test
    void singleForecastPointRequestCarriesOnlyTheForecastPoint() {
        TimeSeriesOptions atPoint = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest("2020-02-01");
        assertTrue(atPoint.isSingleForecastPointRequest());
        assertEquals("2020-02-01", atPoint.getForecastPoint());
        assertNull(atPoint.getPredictionStartDate());
        assertNull(atPoint.getPredictionEndDate());

        TimeSeriesOptions detected = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest();
        assertTrue(detected.isSingleForecastPointRequest());
        assertNull(detected.getForecastPoint());
    }

    @Test
    void intervalAndExplanationSettingsReachEveryRequestForm() {
        TimeSeriesOptions.Builder defaults = new TimeSeriesOptions.Builder();
        TimeSeriesOptions plain = defaults.buildSingleForecastPointRequest();
        assertFalse(plain.isComputeIntervals());
        assertFalse(plain.isComputeExplanations());
        assertEquals(80, plain.getPredictionIntervalLength());

        TimeSeriesOptions.Builder builder = new TimeSeriesOptions.Builder()
                .computeIntervals(true).predictionIntervalLength(95).computeExplanations(true);
        for (TimeSeriesOptions options : new TimeSeriesOptions[] {
                builder.buildSingleForecastPointRequest("2020-02-01"),
                builder.buildForecastDateRangeRequest("2020-01-01", "2020-03-01")}) {
            assertTrue(options.isComputeIntervals());
            assertEquals(95, options.getPredictionIntervalLength());
            assertTrue(options.isComputeExplanations());
        }
    }
}

package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The test model (resources /drtsmodel) predicts 2 * x + 1 for the forecast distances 1 to 3 of a
 * daily series with the target y, dates as yyyy-MM-dd.
 */
class TimeSeriesRegressionPredictorImplTest {

    static ITimeSeriesRegressionPredictor load(String config) throws Exception {
        return BlueprintFacadeModel.loadFromFilesystem(
                Paths.get(TimeSeriesRegressionPredictorImplTest.class.getResource("/drtsmodel/" + config).toURI()).toString());
    }

    /** 2024-01-01 .. 2024-01-10 with x = day; the target is known up to lastTargetDay. */
    static ArrayList<Map<String, ?>> rows(int lastTargetDay) {
        ArrayList<Map<String, ?>> rows = new ArrayList<>();
        for (int day = 1; day <= 10; day++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("date", String.format("2024-01-%02d", day));
            row.put("x", day);
            row.put("y", day <= lastTargetDay ? String.valueOf(10 * day) : "");
            rows.add(row);
        }
        return rows;
    }

    /** Each score as "timestamp fd forecastPoint score[ low high]". */
    static List<String> describe(List<TimeSeriesScore<Double>> scores) {
        return scores.stream().map(s -> s.getForecastTimestamp() + " " + s.getForecastDistance() + " "
                + s.getForecastPoint() + " " + s.getScore()
                + (s.getInterval() == null ? "" : " " + s.getInterval().getKey() + " " + s.getInterval().getValue()))
                .collect(Collectors.toList());
    }

    @Test
    void forecastsEachDistanceAfterTheLastTimestamp() throws Exception {
        assertEquals(List.of("2024-01-11 1 2024-01-10 21.0", "2024-01-12 2 2024-01-10 21.0", "2024-01-13 3 2024-01-10 21.0"),
                describe(load("bp.json").score(rows(10))));
    }

    @Test
    void forecastsFromTheGivenForecastPoint() throws Exception {
        assertEquals(List.of("2024-01-07 1 2024-01-06 15.0", "2024-01-08 2 2024-01-06 17.0", "2024-01-09 3 2024-01-06 19.0"),
                describe(load("bp.json").score(rows(10), "2024-01-06")));
    }

    @Test
    void vertexTakingNothingFromOneParentScoresOnTheOthers() throws Exception {
        // bp_chain.json adds V2 (2 * x + 1 again) with parents SDP and V1, taking only V1's prediction.
        assertEquals(List.of("2024-01-11 1 2024-01-10 43.0", "2024-01-12 2 2024-01-10 43.0", "2024-01-13 3 2024-01-10 43.0"),
                describe(load("bp_chain.json").score(rows(10))));
    }

    @Test
    void dateRangeGivesHistoricalPredictionsInsideTheRange() throws Exception {
        // Every row from the start up to, not including, the end, once per forecast distance.
        assertEquals(List.of("2024-01-04 1 2024-01-03 9.0", "2024-01-04 2 2024-01-02 9.0", "2024-01-04 3 2024-01-01 9.0",
                             "2024-01-05 1 2024-01-04 11.0", "2024-01-05 2 2024-01-03 11.0", "2024-01-05 3 2024-01-02 11.0",
                             "2024-01-06 1 2024-01-05 13.0", "2024-01-06 2 2024-01-04 13.0", "2024-01-06 3 2024-01-03 13.0"),
                describe(load("bp.json").score(rows(10), "2024-01-04", "2024-01-07")));
    }

    @Test
    void historicalRequestWithNoRowToScoreGivesNoPredictions() throws Exception {
        // A range past the data, or a series without any known target, through SDP and DP1 alike.
        for (String config : List.of("bp.json", "bp_dp.json")) {
            assertEquals(List.of(), describe(load(config).score(rows(10), "2024-01-20", "2024-01-25")));
            assertEquals(List.of(), describe(load(config).score(rows(0), "2024-01-01", "2024-01-05")));
        }
    }

    @Test
    void forecastPointWithTooLittleHistoryIsReported() throws Exception {
        // With the seven-day window, the first valid forecast point is seven days after the series start.
        List<String> warnings = new ArrayList<>();
        Logger preprocessing = Logger.getLogger("com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        preprocessing.addHandler(handler);
        try {
            for (String config : List.of("bp.json", "bp_dp.json")) {
                warnings.clear();
                load(config).score(rows(10), "2024-01-03");
                assertEquals(List.of("Provided forecast point [2024-01-03] for scoring is invalid, because series starts"
                        + " from [2024-01-01] so nearest valid starting timestamp is [2024-01-08]."), warnings, config);
            }
        } finally {
            preprocessing.removeHandler(handler);
        }
    }

    @Test
    void intervalsComeFromPredictionIntervalsJsonForTheRequestedLength() throws Exception {
        // Length 2 reads the second pair of each distance: +-1, +-2, +-4.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().computeIntervals(true).predictionIntervalLength(2)
                .buildSingleForecastPointRequest();
        assertEquals(List.of("2024-01-11 1 2024-01-10 21.0 20.0 22.0", "2024-01-12 2 2024-01-10 21.0 19.0 23.0",
                             "2024-01-13 3 2024-01-10 21.0 17.0 25.0"),
                describe(load("bp.json").score(rows(10), options)));
    }

    @Test
    void plainDpVertexForecastsThroughTheTimeSeriesDataPreprocessor() throws Exception {
        // Same model with a DP1 vertex (data conversions, assignments and ts_preprocessing) instead of SDP;
        // the last two targets are unknown, so the last known one is the forecast point.
        assertEquals(List.of("2024-01-09 1 2024-01-08 19.0", "2024-01-10 2 2024-01-08 21.0"),
                describe(load("bp_dp.json").score(rows(8))));
    }
}

/*
 * Loads each exported model folder through BlueprintFacadeModel.loadFromFilesystem, as a caller
 * would. It checks the predictor type returned, its scores, model info, class labels and score
 * events. Rows are passed either as maps in x1, x2 order or as positional lists, and string and
 * numeric values must give the same score. The last test reuses the row and describe helpers of
 * TimeSeriesRegressionPredictorImplTest on the log transformed time series model.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.RegressionScoreEventInfo;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Models exported to the file system (src/test/resources/models/&lt;folder&gt;), loaded as a
 * caller does. Each folder's model scores 0.5 + 2*x1 - x2, except "ts_logx": the time series model
 * of TimeSeriesRegressionPredictorImplTest with its modeler's input log transformed.
 */
class ModelFolderTest {

    /**
     * The type parameter lets each test assign the result straight to the predictor interface it
     * expects. The classpath resource bp.json is turned into a file system path string because
     * that is what loadFromFilesystem is handed.
     */
    static <T> T load(String folder) throws Exception {
        return BlueprintFacadeModel.loadFromFilesystem(Paths.get(ModelFolderTest.class
                .getResource("/models/" + folder + "/dr660e2a3080453d58600f3252/bp.json").toURI()).toString());
    }

    /**
     * LinkedHashMap keeps x1 before x2 in iteration order.
     */
    private static Map<String, Object> row(Object x1, Object x2) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("x1", x1);
        row.put("x2", x2);
        return row;
    }

    @Test
    void regressionFolderScoresThroughRegressionBlueprintFacade() throws Exception {
        IRegressionPredictor predictor = load("regression");
        assertTrue(predictor instanceof RegressionPredictorImpl);
        // 0.5 + 2*3 - 1.5 = 5.0, so the string "1.5" must be read as the number 1.5.
        assertEquals(5.0, predictor.score(row(3, "1.5")), 1e-12);
        // A list is matched by position: 0.5 + 2*1 - 0 = 2.5.
        assertEquals(2.5, predictor.score(Arrays.asList(1.0, 0.0)), 1e-12);
        assertEquals("y", predictor.getModelInfo().get("Target-Name"));
    }

    @Test
    void genericFoldersScoreOneMapPerRowSingleAndMultiRow() throws Exception {
        ArrayList<Map<String, ?>> rows = new ArrayList<>(Arrays.asList(row(3, 1.5), row(1, 0)));
        // "generic" scores row by row; "generic_ts" (isTS) scores the list at once.
        for (String folder : new String[]{"generic", "generic_ts"}) {
            IGenericPredictor predictor = load(folder);
            // Each result is a map holding the single label "value" with that row's score, in the
            // same order as the input rows.
            assertEquals(Arrays.asList(Map.of("value", 5.0), Map.of("value", 2.5)), predictor.scoreToMap(rows), folder);
            assertArrayEquals(new String[]{"value"}, predictor.getClassLabels());
        }
    }

    @Test
    void regressionScoreEventsCarryInputOutputAndDuration() throws Exception {
        IRegressionPredictor predictor = load("regression");
        List<RegressionScoreEventInfo> events = new ArrayList<>();
        // Subscribing before scoring collects one event per score call, in call order.
        predictor.getScoreEvent().subscribe(events::add);
        Map<String, Object> row = row(1, 0);
        predictor.score(row);
        predictor.score(Arrays.asList(3, 1.5));

        assertEquals(2, events.size());
        assertSame(predictor, events.get(0).getSender());
        // The map the caller passed is reported as the very same instance.
        assertSame(row, events.get(0).getInput());
        assertEquals(2.5, events.get(0).getOutput(), 1e-12);
        // The measured duration must be strictly positive, not zero.
        assertTrue(events.get(0).getDuration().compareTo(Duration.ZERO) > 0);
        // A list input is reported as a map keyed by feature name, equal to row(3, 1.5).
        assertEquals(row(3, 1.5), events.get(1).getInput());
        assertEquals(5.0, events.get(1).getOutput(), 1e-12);
    }

    @Test
    void logTransformedTimeSeriesInputKeepsTheRowsTimestampsAndDistances() throws Exception {
        ITimeSeriesRegressionPredictor predictor = load("ts_logx");
        // Each distance forecasts 2 * log(10) + 1 from the last row.
        double score = 2 * Math.log(10) + 1;
        // rows(10) ends on 2024-01-10 with x = 10, so every distance shares that forecast point
        // and the same score, and the timestamps step one day past it.
        assertEquals(List.of("2024-01-11 1 2024-01-10 " + score, "2024-01-12 2 2024-01-10 " + score, "2024-01-13 3 2024-01-10 " + score),
                TimeSeriesRegressionPredictorImplTest.describe(predictor.score(TimeSeriesRegressionPredictorImplTest.rows(10))));
    }
}

/*
 * Loads the time series test model from the test resources, builds a CSV of dates with x and y
 * columns in memory, runs it through the batch executor into a byte buffer and compares the
 * written CSV text with expected output. The score helper fixes the input. Each test varies only
 * the time series options, whether time series batch processing is on, and the date format. The
 * cases are a single forecast point with prediction intervals, an explicit forecast point, a
 * forecast date range, and date ranges that must be rejected.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.callback.CallbackFactory;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.io.ReaderFactory;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.dr660e2a3080453d58600f3252.BlueprintFacadeModel;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The TS test model (resources /drtsmodel, 2 * x + 1 for distances 1 to 3) scored through the batch
 * engine from CSV text. The input runs from 2023-12-20 to 2024-01-10 with x = day of month; the
 * targets of the last two days are empty.
 */
class TimeSeriesBatchTest {

    /**
     * Columns that every expected output starts with; the interval test appends two more after
     * them.
     */
    static final String HEADER = "row_index,Timestamp,Forecast Distance,Forecast Point,Series Id,PREDICTION";

    /**
     * Builds the input, scores it and returns the written CSV with carriage returns removed, so
     * the expected strings can use "\n" alone; each call loads the model again.
     */
    static String score(TimeSeriesOptions options, boolean timeSeriesBatchProcessing, String dateFormat) throws Exception {
        // The resource URL is turned into a file path string because loadFromFilesystem takes a
        // path.
        ITimeSeriesRegressionPredictor predictor = BlueprintFacadeModel.loadFromFilesystem(
                Paths.get(TimeSeriesBatchTest.class.getResource("/drtsmodel/bp.json").toURI()).toString());
        // x and y both equal the day of month, and rows are indexed from 0 in input order.
        StringBuilder csv = new StringBuilder("date,x,y\n");
        // The twelve December rows, days 20 to 31, get row indexes 0 to 11.
        for (int day = 20; day <= 31; day++) {
            csv.append(String.format("2023-12-%02d,%d,%d%n", day, day, day));
        }
        // January days 1 to 10 get row indexes 12 to 21; days 9 and 10 (rows 20 and 21) get an
        // empty y, so the series ends with two unknown targets.
        for (int day = 1; day <= 10; day++) {
            csv.append(String.format("2024-01-%02d,%d,%s%n", day, day, day > 8 ? "" : String.valueOf(day)));
        }
        // Collects the written rows; they are decoded with the same UTF-8 charset the stream
        // callback is given.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader and the stream callback both use a comma as the separator.
        new BatchExecutorBuilder(predictor).tsOptions(options).dateFormat(dateFormat)
                .timeSeriesBatchProcessing(timeSeriesBatchProcessing).build()
                .execute(new ReaderFactory().getCsvReader(new StringReader(csv.toString()), ','),
                         new CallbackFactory().getStreamCallback(out, ',', StandardCharsets.UTF_8));
        // Removing "\r" keeps the comparison independent of the line ending the writer emits.
        return out.toString("UTF-8").replace("\r", "");
    }

    @Test
    void writesTheTimeSeriesColumnsWithIntervals() throws Exception {
        // No forecast point is given, and the output picks 2024-01-08, the last row with a known
        // target.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().computeIntervals(true).predictionIntervalLength(2)
                .buildSingleForecastPointRequest();
        // Worked: distance 1 predicts 2024-01-09 as 2 * 9 + 1 = 19 on row 20, and distance 2
        // predicts 2024-01-10 as 21 on row 21; Series Id stays empty because the data has a single
        // series.
        String expected = HEADER + ",PREDICTION_2_PERCENTILE_LOW,PREDICTION_2_PERCENTILE_HIGH\n"
                + "20,2024-01-09,1,2024-01-08,,19.0,18.0,20.0\n"
                + "21,2024-01-10,2,2024-01-08,,21.0,19.0,23.0\n";
        // Both processing modes must give the same text.
        assertEquals(expected, score(options, false, "yyyy-MM-dd"));
        assertEquals(expected, score(options, true, "yyyy-MM-dd"));
    }

    /**
     * Predictions for distances 1 to 3 are 2 * 7 + 1 = 15, 17 and 19, written on rows 18 to 20,
     * the rows of January 7 to 9.
     */
    @Test
    void streamingFromAForecastPointKeepsTheInputRowIndexes() throws Exception {
        // The point is read in the model's date format and written in the output format; the rows
        // of December before the window are dropped, yet the row indexes still count them.
        assertEquals(HEADER + "\n"
                + "18,2024-01-07T00:00:00.000000Z,1,2024-01-06T00:00:00.000000Z,,15.0\n"
                + "19,2024-01-08T00:00:00.000000Z,2,2024-01-06T00:00:00.000000Z,,17.0\n"
                + "20,2024-01-09T00:00:00.000000Z,3,2024-01-06T00:00:00.000000Z,,19.0\n",
                score(new TimeSeriesOptions.Builder().buildSingleForecastPointRequest("2024-01-06"), true,
                      BatchExecutorBuilder.DATE_FORMAT_DEFAULT));
    }

    /**
     * Only 2024-01-04 and 2024-01-05 appear, so the range end is exclusive.
     */
    @Test
    void streamingADateRangeWritesTheHistoricalPredictions() throws Exception {
        // Each timestamp is written once per distance 1 to 3, with the forecast point set to the
        // timestamp minus the distance; row 15 is January 4 (12 + 3), and its value is 2 * 4 + 1 =
        // 9 at every distance.
        assertEquals(HEADER + "\n"
                + "15,2024-01-04,1,2024-01-03,,9.0\n15,2024-01-04,2,2024-01-02,,9.0\n15,2024-01-04,3,2024-01-01,,9.0\n"
                + "16,2024-01-05,1,2024-01-04,,11.0\n16,2024-01-05,2,2024-01-03,,11.0\n16,2024-01-05,3,2024-01-02,,11.0\n",
                score(new TimeSeriesOptions.Builder().buildForecastDateRangeRequest("2024-01-04", "2024-01-06"), true,
                      "yyyy-MM-dd"));
    }

    /**
     * Every range must fail with InvalidBoundaries.
     */
    @Test
    void streamingRejectsARangeOutsideTheDataWithInvalidBoundaries() {
        // After the last row, ending before the first, and empty.
        for (String[] range : new String[][]{{"2024-02-01", "2024-03-01"}, {"2023-11-01", "2023-12-20"},
                                             {"2024-01-05", "2024-01-05"}}) {
            // Any Exception is accepted here because InvalidBoundaries arrives wrapped.
            Exception e = assertThrows(Exception.class, () -> score(
                    new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(range[0], range[1]), true, "yyyy-MM-dd"));
            // The InvalidBoundaries sits two causes deep; the range start is the failure message,
            // so it shows which range did not fail as expected.
            assertInstanceOf(InvalidBoundaries.class, e.getCause().getCause(), range[0]);
        }
    }
}

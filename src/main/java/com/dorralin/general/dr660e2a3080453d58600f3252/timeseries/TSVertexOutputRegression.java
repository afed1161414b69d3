/*
 * Builds regression time-series scores from the base class's result rows. getResult reads the date
 * format and the time step from the model info and takes the time unit from the step. For each row
 * it then makes a TimeSeriesScore holding the formatted timestamp, a forecast point and an
 * optional prediction interval. The forecast point is either configured or derived from the row's
 * timestamp and forecast distance. writeToStream and checkEquality first sort score lists in
 * place, using the same keys the base class sorts rows by.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.PredictionIntervalService;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Time Series Regression vertex output structure.
 */
public class TSVertexOutputRegression extends TSVertexOutput<List<TimeSeriesScore<Double>>> {

    public TSVertexOutputRegression(
            BaseDataStructure template,
            ConfigReader.ValidationInputParams validationInputParams,
            PredictionIntervalService intervalService
    ) {
        // Rows are produced lazily from copies of the template, and the interval service is kept
        // so intervals can be computed later.
        super(template, validationInputParams, intervalService);
    }

    public TSVertexOutputRegression(
            BaseDataStructure template,
            IEnumerable<BaseDataStructure> results,
            ConfigReader.ValidationInputParams validationInputParams
    ) {
        // No interval service is passed here, so it stays null, and getResult throws when
        // intervals are requested.
        super(template, results, validationInputParams);
    }

    /**
     * Returns a list of the library outputs.
     * @return the overall list of scores
     */
    @Override
    public List<TimeSeriesScore<Double>> getResult() {

        try {
            String dateFormat = getDateFormat();
            String timeStep = getTimeStep();
            // The second element of the parsed tuple names the time unit; the tuple must have at
            // least two comma-separated parts or the index fails.
            String[] tuple = parseTuple(timeStep);
            DRTimeUnit timeUnit = DRTimeUnit.getEnum(tuple[1]);

            List<TimeSeriesScore<Double>> finalResult = new ArrayList<>();

            for (BaseDataStructure resultRow : getResults()) {
                String fpDate;

                // A configured forecast point overrides the per-row derivation, so every row then
                // reports the same forecast point.
                if (getValidationInputParams().getTsOptions().getForecastPoint() != null) {
                    fpDate = getValidationInputParams().getTsOptions().getForecastPoint();
                } else {
                    // The forecast distance is stored as a double and is truncated to int before
                    // it is used as a step count in the time unit.
                    long forecastPointTimestamp = TimeUtils.find(resultRow.timestamp, (int) resultRow.forecast_distance, timeUnit, false);
                    fpDate = TimeUtils.toFormat(forecastPointTimestamp, dateFormat);
                }

                String timestamp = TimeUtils.toFormat(resultRow.timestamp, dateFormat);

                Map.Entry<Double, Double> interval = null;

                if (getValidationInputParams().getTsOptions().isComputeIntervals()) {
                    // Intervals need a service; outputs built from an existing enumerable have
                    // none.
                    if (intervalService == null) {
                        throw new UnsupportedOperationException("Model doesn't support prediction intervals.");
                    }
                    int length = getValidationInputParams().getTsOptions().getPredictionIntervalLength();
                    String seriesId = resultRow.seriesId;
                    // Numeric series ids are normalised through a double to an int string, e.g.
                    // "3.0" becomes "3" and "3.7" also becomes "3".
                    if (seriesId != null && getValidationInputParams().isSeriesIdNumeric())
                        seriesId = Integer.toString((int) Double.parseDouble(seriesId));
                    // The interval is centred on the row's first double value.
                    interval = intervalService.compute(resultRow.d.get(0), seriesId, (int) resultRow.forecast_distance, length);
                }

                finalResult.add(createTsScore(resultRow, timestamp, fpDate, interval));
            }

            return finalResult;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Scoring failed.", e);
        }
    }

    private String getTimeStep() {
        return (String) getModelInfo().get("Time-Step");
    }

    /**
     * The score objects capture the row and the formatted strings.
     */
    private TimeSeriesScore<Double> createTsScore(BaseDataStructure resultRow, String timestamp, String fpDate, Map.Entry<Double, Double> interval) {

        return new TimeSeriesScore<Double>() {
            @Override
            public String getSeriesId() {
                return resultRow.seriesId;
            }

            @Override
            public String getForecastTimestamp() {
                return timestamp;
            }

            @Override
            public String getForecastPoint() {
                return fpDate;
            }

            @Override
            public int getForecastDistance() {
                return (int) resultRow.forecast_distance;
            }

            @Override
            public Map.Entry<Double, Double> getInterval() {
                return interval;
            }

            @Override
            public Double  getScore() {
                // This requires the row's doubles to be a DenseDoubleArray; the cast happens each
                // time the score is read, not when the score is built.
                return ((DenseDoubleArray) resultRow.d).getData()[0];
            }

            @Override
            public List<Explanation> getPredictionExplanation() {
                // No prediction explanations are produced for regression scores.
                return null;
            }
        };
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Double>>> copy() {
        // A copy shares the template, parameters and interval service but starts with fresh rows
        // from the template, not with this output's results.
        return new TSVertexOutputRegression(template, getValidationInputParams(), intervalService);
    }

    /**
     * Timestamps are parsed back from their formatted strings on every comparison. Series ids
     * decide ties only when the parameters declare a series id, and forecast distance decides the
     * rest.
     */
    private void sortScores(List<TimeSeriesScore<Double>> out) {

        out.sort((a, b) -> {

            long aTimestamp = TimeUtils.toMilliseconds(a.getForecastTimestamp(), getDateFormat());
            long bTimestamp = TimeUtils.toMilliseconds(b.getForecastTimestamp(), getDateFormat());

            if (aTimestamp != bTimestamp) {
                return Long.compare(aTimestamp, bTimestamp);
            }

            if (hasSeriesId() && !a.getSeriesId().equals(b.getSeriesId())) {
                return a.getSeriesId().compareTo(b.getSeriesId());
            }

            return Integer.compare(a.getForecastDistance(), b.getForecastDistance());
        });
    }

    /**
     * Writes time series outputs to a stream.
     * The value of each score is presented as a long value of a double representation.
     * @param dos Output stream
     * @param out Vertex output container
     * @throws IOException throws exception is failed to write to the stream
     */
    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Double>> out) throws IOException {

        // The caller's list is reordered in place before writing, so the written order does not
        // depend on how it arrived.
        sortScores(out);

        for (TimeSeriesScore<Double> score : out) {

            if (!getValidationInputParams().includeOutput(score)) {
                continue;
            }

            // Only the score is written, as raw double bits; rows rejected by includeOutput are
            // skipped without any placeholder.
            dos.writeLong(Double.doubleToLongBits(score.getScore()));
        }
    }

    private boolean hasSeriesId() {
        return getValidationInputParams().haveSeriesId();
    }

    private boolean isSeriesIdNumeric() {
        return getValidationInputParams().isSeriesIdNumeric();
    }

    /**
     * Creates an empty vertex output container.
     * @param size the size of the container
     * @return an array containing objects of the provided type
     */
    @Override
    public List<TimeSeriesScore<Double>>[] createOutputs(int size) {
        // Generic arrays cannot be created directly, so a raw ArrayList array is returned; each
        // slot starts as null.
        return new ArrayList[size];
    }

    /**
     * Verifies that two outputs are similar to each other.
     * @param a First vertex output with which to verify similarity to the second
     * @param b Second vertex output with which to verify similarity to the first
     */
    @Override
    public void checkEquality(List<TimeSeriesScore<Double>> a, List<TimeSeriesScore<Double>> b) {

        // Both lists are sorted in place, their row counts must match, then they are compared
        // pairwise.
        sortScores(a);
        sortScores(b);

        if (a.size() != b.size()) {
            throw new RuntimeException(String.format("Row count mismatch: %d != %d", a.size(), b.size()));
        }

        // Since the sizes are already equal, the minimum is just the shared size. Scores are
        // compared exactly with Double.compare, so 0.0 and -0.0 differ, while two NaN values count
        // as equal.
        for (int i = 0; i < Math.min(a.size(), b.size()); ++i) {
            if (Double.compare(a.get(i).getScore(), b.get(i).getScore()) != 0) {
                throw new RuntimeException(String.format("Doubles value mismatch: %.3f != %.3f", a.get(i).getScore(), b.get(i).getScore()));
            }
        }
    }

    public String getDateFormat() {
        // A "Date-Format" entry in the model info takes precedence; the validation parameters
        // supply the value only when the key is absent.
        return (String) getModelInfo().getOrDefault("Date-Format", getValidationInputParams().getDateFormat());
    }

    private String[] parseTuple(String tupleString) {
        // Drops the first and last characters and splits on commas without trimming, e.g. "(a, b)"
        // yields "a" and " b".
        return tupleString.substring(1, tupleString.length() - 1).split(",");
    }

    @Override
    public String toString() {
        return "TSVertexOutputRegression{" +
                "template=" + template +
                ", results=" + results +
                ", classLabels=" + Arrays.toString(classLabels) +
                '}';
    }
}

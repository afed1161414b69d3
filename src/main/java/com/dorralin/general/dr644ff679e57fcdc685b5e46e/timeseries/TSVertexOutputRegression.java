/*
 * Turns time-series regression rows into scores and serialises them. getResult reads the date
 * format and time step from the model info. For each result row it builds a score with the
 * formatted forecast timestamp, a forecast point fixed by the options or derived from the row, an
 * optional prediction interval and the row's first value as the prediction. writeToStream and
 * checkEquality both sort scores in place by timestamp, series id and forecast distance first, so
 * their output does not depend on the order the rows arrived in.
 */
package com.dorralin.general.dr644ff679e57fcdc685b5e46e.timeseries;

import com.dorralin.common.dr644ff679e57fcdc685b5e46e.BaseDataStructure;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.iterable.IEnumerable;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.DRTimeUnit;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.TimeUtils;
import com.dorralin.drmatrix.dr644ff679e57fcdc685b5e46e.DenseDoubleArray;
import com.dorralin.general.dr644ff679e57fcdc685b5e46e.ConfigReader;
import com.dorralin.general.dr644ff679e57fcdc685b5e46e.PredictionIntervalService;
import com.dorralin.general.dr644ff679e57fcdc685b5e46e.VertexOutput;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TSVertexOutputRegression extends TSVertexOutput<List<TimeSeriesScore<Double>>> {

    public TSVertexOutputRegression(BaseDataStructure template,
                                    ConfigReader.ValidationInputParams validationInputParams,
                                    PredictionIntervalService intervalService) {
        super(template, validationInputParams, intervalService);
    }

    public TSVertexOutputRegression(BaseDataStructure template, IEnumerable<BaseDataStructure> results,
                                    ConfigReader.ValidationInputParams validationInputParams) {
        super(template, results, validationInputParams);
    }

    @Override
    public List<TimeSeriesScore<Double>> getResult() {
        try {
            final String dateFormat = getDateFormat();
            final String timeStep = getTimeStep();
            // The time step is a parenthesised pair; only its second element, the unit name, is
            // used here.
            final String[] timeStepParts = parseTuple(timeStep);
            final DRTimeUnit timeUnit = DRTimeUnit.getEnum(timeStepParts[1]);

            List<TimeSeriesScore<Double>> finalResult = new ArrayList<>();
            for (final BaseDataStructure resultRow : getResults()) {
                String fpDate;
                // A forecast point set in the options overrides the per-row value, so every score
                // then carries that same string unchanged, not reformatted with dateFormat.
                if (getValidationInputParams().getTsOptions().getForecastPoint() != null) {
                    fpDate = getValidationInputParams().getTsOptions().getForecastPoint();
                } else {
                    // Otherwise the forecast point is computed from the row's timestamp, its
                    // forecast distance and the time-step unit, then formatted with the model's
                    // date format.
                    long forecastPointTimestamp = TimeUtils.find(resultRow.timestamp,
                            (int) resultRow.forecast_distance, timeUnit, false);
                    fpDate = TimeUtils.toFormat(forecastPointTimestamp, dateFormat);
                }
                final String timestamp = TimeUtils.toFormat(resultRow.timestamp, dateFormat);

                Map.Entry<Double, Double> interval = null;
                if (getValidationInputParams().getTsOptions().isComputeIntervals()) {
                    // Requesting intervals without an interval service fails here; as an
                    // UnsupportedOperationException it leaves getResult wrapped as "Scoring
                    // failed.".
                    if (intervalService == null) {
                        throw new UnsupportedOperationException("Model doesn't support prediction intervals.");
                    }
                    final int length = getValidationInputParams().getTsOptions().getPredictionIntervalLength();
                    String seriesId = resultRow.seriesId;
                    if (seriesId!= null && getValidationInputParams().isSeriesIdNumeric()) {
                        // Numeric series ids are normalised to integer text, e.g. "3.0" parses to
                        // 3.0, truncates to 3 and becomes "3". A non-numeric string throws
                        // NumberFormatException, an IllegalArgumentException, which escapes
                        // getResult unwrapped.
                        seriesId = Integer.toString((int) Double.parseDouble(seriesId));
                    }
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
     * The anonymous score keeps a reference to the row, so series id, distance and score are read
     * from the row at call time rather than copied at creation; explanations are always null.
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
            public Double getScore() {
                // The score is the first element of the row's backing array, which requires d to
                // be a DenseDoubleArray; the interval request above reads the same position
                // through d.get(0).
                return ((DenseDoubleArray) resultRow.d).getData()[0];
            }

            @Override
            public List<Explanation> getPredictionExplanation() {
                return null;
            }
        };
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Double>>> copy() {
        // Built through the constructor without results, so the copy shares template, options and
        // interval service but is passed no result rows.
        return new TSVertexOutputRegression(template, getValidationInputParams(), intervalService);
    }

    /**
     * Orders first by forecast timestamp parsed back through the date format. Ties go by series id
     * when the options say series ids are present, then by forecast distance. E.g. two scores at
     * one timestamp for series "A" distance 2 and "B" distance 1 put "A" first. Sorting is in
     * place and changes the caller's list.
     */
    private void sortScores(List<TimeSeriesScore<Double>> out) {
        out.sort((a, b) -> {
            final long aTimestamp = TimeUtils.toMilliseconds(a.getForecastTimestamp(), getDateFormat());
            final long bTimestamp = TimeUtils.toMilliseconds(b.getForecastTimestamp(), getDateFormat());
            if (aTimestamp != bTimestamp) {
                return Long.compare(aTimestamp, bTimestamp);
            }
            if (hasSeriesId() && !a.getSeriesId().equals(b.getSeriesId())) {
                return a.getSeriesId().compareTo(b.getSeriesId());
            }
            return Integer.compare(a.getForecastDistance(), b.getForecastDistance());
        });
    }

    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Double>> out) throws IOException {
        // Only the score values are written, each as eight bytes of raw double bits in sorted
        // order, with no count or series information; scores rejected by includeOutput are
        // skipped.
        sortScores(out);
        for (TimeSeriesScore<Double> score : out) {
            if(!getValidationInputParams().includeOutput(score)) {
                continue;
            }
            dos.writeLong(Double.doubleToLongBits(score.getScore()));
        }
    }

    private boolean hasSeriesId() {
        return getValidationInputParams().haveSeriesId();
    }
    private boolean isSeriesIdNumeric() {
        return getValidationInputParams().isSeriesIdNumeric();
    }

    @Override
    public List<TimeSeriesScore<Double>>[] createOutputs(int size) {
        // Java cannot create arrays of a parameterised type, so a raw ArrayList array is created;
        // every slot starts null.
        return new ArrayList[size];
    }

    @Override
    public void checkEquality(List<TimeSeriesScore<Double>> a, List<TimeSeriesScore<Double>> b) {
        // Both lists are sorted in place so scores are compared by position. Lists of different
        // sizes are reported as a mismatch.
        sortScores(a);
        sortScores(b);
        if (a.size() != b.size()) {
            throw new RuntimeException(String.format("Row count mismatch: %d != %d", a.size(), b.size()));
        }
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            // Double.compare demands exact equality with no tolerance, so NaN matches NaN while
            // 0.0 and -0.0 differ. The message rounds to three decimals, so two values printed
            // alike can still mismatch.
            if (Double.compare(a.get(i).getScore(), b.get(i).getScore()) != 0) {
                throw new RuntimeException(String.format("Doubles value mismatch: %.3f != %.3f", a.get(i).getScore(), b.get(i).getScore()));
            }
        }
    }

    /**
     * The same format both renders timestamps in getResult and parses them back in sortScores, so
     * it has to round-trip the text it produces.
     */
    public String getDateFormat() {
        return (String) getModelInfo().get("Date-Format");
    }

    private String[] parseTuple(String tupleString) {
        // Strips the first and last characters and splits on commas without trimming, so "(1,X)"
        // yields ["1","X"] while "(1, X)" yields ["1"," X"].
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

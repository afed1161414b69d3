/*
 * Turns time-series regression result rows into scores that each carry a series id, a formatted
 * timestamp, a forecast point, a forecast distance and one double prediction. The date format and
 * time-step unit come from the model info map. Before a list is written to a stream or compared
 * with another, it is sorted in place by timestamp, then series id, then distance, so the order of
 * the result rows does not matter.
 */
package com.dorralin.general.timeseries;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.iterable.IEnumerable;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.general.ConfigReader;
import com.dorralin.general.VertexOutput;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TSVertexOutputRegression extends TSVertexOutput<List<TimeSeriesScore<Double>>> {

    public TSVertexOutputRegression(BaseDataStructure template, ConfigReader.ValidationInputParams validationInputParams) {
        super(template, validationInputParams);
    }

    public TSVertexOutputRegression(BaseDataStructure template, IEnumerable<BaseDataStructure> results,
                                    ConfigReader.ValidationInputParams validationInputParams) {
        super(template, results, validationInputParams);
    }

    @Override
    public List<TimeSeriesScore<Double>> getResult() {
        try {
            // If "Time-Step" is missing, parseTuple throws a NullPointerException, which the outer
            // catch wraps as "Scoring failed.".
            String dateFormat = getDateFormat();
            String timeStep = getTimeStep();
            // The unit is the second tuple element. A tuple without a comma leaves only one
            // element, so the index fails and is wrapped the same way.
            String[] split = parseTuple(timeStep);
            DRTimeUnit timeUnit = DRTimeUnit.getEnum(split[1]);

            List<TimeSeriesScore<Double>> finalResult = new ArrayList<>();

            for (final BaseDataStructure resultRow: getResults()) {
                String fpDate;

                // A fixed forecast point applies to every row and is used verbatim, not
                // reformatted to the date format.
                if (getValidationInputParams().getForecastPoint() != null) {
                    fpDate = getValidationInputParams().getForecastPoint();
                } else {
                    // Otherwise each row's forecast point is computed from its own timestamp and
                    // its forecast distance (truncated to int) in the time-step unit.
                    long forecastPointTimestamp = TimeUtils.find(resultRow.timestamp,  (int)resultRow.forecast_distance, timeUnit, false);
                    fpDate = TimeUtils.toFormat(forecastPointTimestamp, dateFormat);
                }
                String timestamp = TimeUtils.toFormat(resultRow.timestamp, dateFormat);

                finalResult.add(createTsScore(resultRow, timestamp, fpDate));
            }

            return finalResult;
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException passes through unchanged, while every other exception
            // becomes a RuntimeException with the original as its cause.
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Scoring failed.", e);
        }
    }

    private String getTimeStep() {
        return (String) getModelInfo().get("Time-Step");
    }

    /**
     * Each score keeps a reference to its row, so getScore reads the row's first array element on
     * every call. A row whose d is not a DenseDoubleArray fails only at that point. Explanations
     * are always null.
     */
    private TimeSeriesScore<Double> createTsScore(final BaseDataStructure resultRow, final String timestamp, final String fpDate) {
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
                return (int)resultRow.forecast_distance;
            }

            @Override
            public Double getScore() {
                return ((DenseDoubleArray)resultRow.d).getData()[0];
            }

            @Override
            public List<Explanation> getPredictionExplanation() {
                return null;
            }
        };
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Double>>> copy() {
        // The copy shares the template and parameters but starts without the current results.
        return new TSVertexOutputRegression(template, getValidationInputParams());
    }

    private void sortScores(List<TimeSeriesScore<Double>> out) {
        // Mutates the caller's list. Example: at the same timestamp, series "B" distance 1 and
        // series "A" distance 3 sort as A then B. Without a series id they sort by distance, so B
        // comes first.
        out.sort((first, second) -> {
            long aTimestamp = TimeUtils.toMilliseconds(first.getForecastTimestamp(), getDateFormat());
            long bTimestamp = TimeUtils.toMilliseconds(second.getForecastTimestamp(), getDateFormat());
            if (aTimestamp != bTimestamp)
                return Long.compare(aTimestamp, bTimestamp);
            if (hasSeriesId()) {
                if (!first.getSeriesId().equals(second.getSeriesId()))
                    return first.getSeriesId().compareTo(second.getSeriesId());
            }
            return Integer.compare(first.getForecastDistance(), second.getForecastDistance());
        });
    }

    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Double>> out) throws IOException {
        sortScores(out);
        // Each score is written as the 8-byte bit pattern of its double, in sorted order. An empty
        // list writes nothing.
        for (TimeSeriesScore<Double> score: out)
            dos.writeLong(Double.doubleToLongBits(score.getScore()));
    }

    private boolean hasSeriesId() {
        return getValidationInputParams().haveSeriesId();
    }

    private boolean isSeriesIdNumeric() {
        return getValidationInputParams().isSeriesIdNumeric();
    }

    @Override
    public List<TimeSeriesScore<Double>>[] createOutputs(int size) {
        // Java cannot create generic arrays, so a raw ArrayList array is returned unchecked.
        return new ArrayList[size];
    }

    @Override
    public void checkEquality(List<TimeSeriesScore<Double>> first, List<TimeSeriesScore<Double>> second) {
        // Sorting both lists makes the comparison independent of row production order.
        sortScores(first);
        sortScores(second);
        // Lists of different sizes are reported as a mismatch before any values are compared.
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (first.size() != second.size())
            throw new RuntimeException(String.format("Row count mismatch: %d != %d",
                    first.size(), second.size()));
        // The sizes are equal here, so the bound is the list size. The message prints three
        // decimals, so 1.0001 and 1.0002 are reported as a mismatch but both print 1.000.
        for (int i=0; i<Math.min(first.size(), second.size()); i++)
            if (Double.compare(first.get(i).getScore(), second.get(i).getScore()) != 0)
                throw new RuntimeException(String.format("Doubles value mismatch: %.3f != %.3f",
                        first.get(i).getScore(), second.get(i).getScore()));
    }

    public String getDateFormat() {
        return (String) getModelInfo().get("Date-Format");
    }

    private String[] parseTuple(String tupleString) {
        // Drops the first and last characters and splits on commas without trimming, so "(a, b)"
        // gives "a" and " b".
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

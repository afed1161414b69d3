/*
 * Scores a whole chunk of time-series rows in one predictor call rather than row by row, then
 * builds one output row per returned forecast. Input rows are indexed by series id plus date, or
 * by date alone, so that each forecast can be matched back to its source row for passthrough
 * columns and an absolute row index. The fixed output columns come first, then optional
 * explanation and prediction-interval columns. predict always throws, so process is the only
 * scoring path.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class TimeSeriesRegressionAdapter extends AbstractAdapter<ITimeSeriesRegressionPredictor> {

    /**
     * Fixed output column names, with the caller's prediction name last; retrieveScoreNames
     * returns the whole array.
     */
    private final String[] predName;
    /**
     * Output date format; forecast and forecast point timestamps are parsed with the predictor's
     * format and rewritten in this one.
     */
    private final String dateFormat;
    final TimeSeriesOptions options;

    TimeSeriesRegressionAdapter(ITimeSeriesRegressionPredictor predictor,
                                Logger logger,
                                TimeSeriesOptions options, String dateFormat,
                                String predictionName, int chunksSize,
                                Set<String> passthroughColumns, ExplanationParams params
    ) {
        super(predictor, logger, chunksSize, passthroughColumns, params);
        this.predName = new String[]{"row_index", "Timestamp", "Forecast Distance", "Forecast Point", "Series Id", predictionName};
        this.options = options;
        this.dateFormat = dateFormat;
    }


    @Override
    public Message process(Message msg) {
        try {
            Map<String, Integer> mapping = new HashMap<>();
            ArrayList<Map<String, ?>> rows = new ArrayList<>(msg.getInput().size());
            for (int i = 0; i < msg.getInput().size(); i++) {
                LinkedHashMap<String, ?> row = msg.getInput().get(i);
                String key;
                if (this.predictor.getSeriesIdColumnName() != null) {
                    // The key joins series id and raw date text, so series "A" at date text "t3"
                    // gives "A_t3". If two rows share a key, the later row's index wins.
                    key = String.format("%s_%s", row.get(this.predictor.getSeriesIdColumnName()),
                            row.get(this.predictor.getDateColumnName()));

                } else {
                    key = (String) row.get(this.predictor.getDateColumnName());
                }
                mapping.put(key, i);
                rows.add(row);
            }

            // All rows in the chunk go to the predictor in one call with the options; the number
            // of scores returned need not equal the number of rows.
            List<TimeSeriesScore<Double>> scores = predictor.score(rows, options);
            ArrayList<LinkedHashMap<String, ?>> result = new ArrayList<>(scores.size());
            for (TimeSeriesScore<Double> score : scores) {
                String forecastTimestamp = Utils.format(
                        TimeUtils.toMilliseconds(score.getForecastTimestamp(), this.predictor.getDateFormat()),
                        this.dateFormat);

                String forecastPointTimestamp = Utils.format(
                        TimeUtils.toMilliseconds(score.getForecastPoint(), this.predictor.getDateFormat()),
                        this.dateFormat);

                String key;
                if (this.predictor.getSeriesIdColumnName() != null) {
                    // The key uses the raw forecast timestamp string, not the reformatted one, so
                    // it matches an input row only when that text equals the input's date text
                    // exactly.
                    key = String.format("%s_%s", score.getSeriesId(), score.getForecastTimestamp());
                } else {
                    key = score.getForecastTimestamp();
                }

                // A forecast with no matching input row gets index -1 and is passed null, so it
                // carries no passthrough columns.
                Integer mappingIndex = mapping.getOrDefault(key, -1);
                LinkedHashMap<String, Object> columns = initializeOutputRow(
                        mappingIndex < 0 ? null : msg.getInput().get(mappingIndex));
                // For a matched row, row_index is its position plus the chunk's starting row
                // index. For example, position 2 in a chunk starting at row 100 gives 102.
                long absoluteRowIndex = mappingIndex + msg.getRowIndex();
                columns.put(predName[0], absoluteRowIndex);
                columns.put(predName[1], forecastTimestamp);
                columns.put(predName[2], score.getForecastDistance());
                columns.put(predName[3], forecastPointTimestamp);
                // A null series id is written as an empty string, so the column is always present.
                columns.put(predName[4], score.getSeriesId() == null ? "" : score.getSeriesId());
                columns.put(predName[5], score.getScore());

                List<Explanation> explanations = score.getPredictionExplanation();

                // Explanations are added only when the options ask for them. As in ScoreAdapter,
                // this writes getMaxCodes groups of four columns and pads missing slots with empty
                // strings.
                if (options.isComputeExplanations()) {
                    for (int i = 0; i < params.getMaxCodes(); i++) {
                        Explanation explanation = explanations != null && i < explanations.size() ? explanations.get(i) : null;
                        String featureName = explanation != null ? explanation.getFeatureName() : "";
                        String featureValue = explanation != null ? String.format("'%s'", explanation.getFeatureValue()) : "";
                        String strength = explanation != null ? explanation.getStrength().toString() : "";
                        String metric = explanation != null ? explanation.getStrengthScore() + "" : "";
                        columns.put(String.format("EXPLANATION_%s_FEATURE_NAME", i + 1), featureName);
                        columns.put(String.format("EXPLANATION_%s_STRENGTH", i + 1), metric);
                        columns.put(String.format("EXPLANATION_%s_ACTUAL_VALUE", i + 1), featureValue);
                        columns.put(String.format("EXPLANATION_%s_QUALITATIVE_STRENGTH", i + 1), strength);
                    }
                }

                Map.Entry<Double, Double> predictionInterval = score.getInterval();
                if (predictionInterval != null){
                    // The interval columns are named after the configured length, so a length of
                    // 80 gives PREDICTION_80_PERCENTILE_LOW and _HIGH. They are left out when the
                    // predictor returns no interval.
                    int percentile = options.getPredictionIntervalLength();
                    columns.put(String.format("PREDICTION_%s_PERCENTILE_LOW", percentile), predictionInterval.getKey());
                    columns.put(String.format("PREDICTION_%s_PERCENTILE_HIGH", percentile), predictionInterval.getValue());

                }

                result.add(columns);
            }
            // The result message keeps the original input, chunk index, row index and last flag,
            // so the output can be placed back in input order.
            return new Message(msg.getInput(), result, msg.getChunkIndex(), msg.getRowIndex(), msg.isLast(), new ArrayList<>(), null);
        } catch (IllegalArgumentException e) {
            // Failures are logged here before being rethrown as an IllegalArgumentException; other
            // exception types are wrapped first.
            logger.error("Time Series Scoring Failed.", e);
            throw e;
        } catch (Exception e) {
            logger.error("Time Series Scoring Failed.", e);
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected ScoreAdapter<?> predict(LinkedHashMap<String, ?> row) {
        throw new UnsupportedOperationException("Time series could not process row by row");

    }

    @Override
    protected String[] retrieveScoreNames() {
        return predName;
    }

    /**
     * Same selection rules as ScoreAdapter.initializeOutputRow, but reading this adapter's
     * passthroughColumns, which must be non-null here. Null inputs, as for unmatched forecasts,
     * give an empty row.
     */
    protected LinkedHashMap<String, Object> initializeOutputRow(LinkedHashMap<String, ?> inputs) {
        if (this.passthroughColumns.isEmpty() || inputs == null) {
            return new LinkedHashMap<>();
        } else if (this.passthroughColumns.contains(BatchExecutorBuilder.PASSTHOUGH_COLUMNS_ALL) && this.passthroughColumns.size() == 1) {
            return new LinkedHashMap<>(inputs);
        } else {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : inputs.entrySet()) {
                if (this.passthroughColumns.contains(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    }
}

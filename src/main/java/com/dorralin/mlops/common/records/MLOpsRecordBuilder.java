/*
 * Converts each kind of reported data into a list of records through one private build step. That
 * step serializes a payload with Gson, picks text or bytes by the configured format and adds a
 * header. Deployment stats, events and custom metrics each give a single record, and prediction
 * data is split into row windows with one record per window. Actuals, aggregate predictions,
 * aggregated stats and prediction stats are refused with DRApiException.
 */
package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.api.MLOpsActualsData;
import com.dorralin.mlops.common.api.MLOpsAggregatePredictionsData;
import com.dorralin.mlops.common.api.MLOpsCustomMetric;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.api.MLOpsTimeSeriesPredictionsData;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.Event;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns reported data into records whose payload is JSON text, or its UTF-8 bytes for BYTE_ARRAY.
 */
public class MLOpsRecordBuilder {
    /**
     * These strings become the type field of each record header, one per kind of payload.
     */
    private static final String DEPLOYMENT_STATS = "deployment_stats";
    private static final String PREDICTIONS_DATA = "predictions_data";
    private static final String EVENT = "event";
    private static final String CUSTOM_METRIC = "custom_metric";

    private final DataFormat dataFormat;
    /**
     * Built once with the adapters that write NaN and infinite numbers as null, so a NaN
     * prediction serializes instead of making Gson throw.
     */
    private final Gson gson;

    public MLOpsRecordBuilder(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
        GsonBuilder gsonBuilder = new GsonBuilder();
        PredictionStats.registerSerializationAdapters(gsonBuilder);
        this.gson = gsonBuilder.create();
    }

    public Collection<Record> buildDeploymentStats(MLOpsDeploymentStats deploymentStats) throws DRCommonException {
        return Collections.singletonList(build(DEPLOYMENT_STATS, deploymentStats.getDeploymentId(),
                                               deploymentStats.getModelId(), deploymentStats));
    }

    public Collection<Record> buildEventRecord(Event event) throws DRCommonException {
        // Events carry no model id, so the header gets a null model id.
        return Collections.singletonList(build(EVENT, event.getDeploymentId(), null, event));
    }

    public Collection<Record> buildCustomMetric(MLOpsCustomMetric customMetric) throws DRCommonException {
        // A LinkedHashMap keeps metricId ahead of buckets in the JSON.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("metricId", customMetric.getMetricId());
        payload.put("buckets", customMetric.getBuckets());
        return Collections.singletonList(build(CUSTOM_METRIC, customMetric.getDeploymentId(),
                                               customMetric.getModelId(), payload));
    }

    /**
     * All rows in one record.
     */
    public Collection<Record> buildPredictionDataRecord(MLOpsPredictionsData data) throws DRCommonException {
        return buildPredictionDataRecord(data, -1);
    }

    /**
     * One record per numRowsInOneMessage rows, e.g. 5 rows by 2 give records of 2, 2 and 1 rows.
     * A count of 0 or less puts all rows in one record.
     */
    public Collection<Record> buildPredictionDataRecord(MLOpsPredictionsData data, int numRowsInOneMessage)
            throws DRCommonException {
        // The row count is the larger of the prediction count and the length of the first feature
        // column; the other feature columns are not checked here. For example, 3 predictions and a
        // first column of 5 values give 5 rows.
        int numRows = 0;
        if (data.getPredictions() != null) {
            numRows = data.getPredictions().size();
        }
        if (data.getFeatures() != null && !data.getFeatures().isEmpty()) {
            numRows = Math.max(numRows, data.getFeatures().values().iterator().next().size());
        }
        // Without a positive count the step covers all rows, and it is at least 1 so that with
        // zero rows from still advances and the loop ends.
        int step = numRowsInOneMessage > 0 ? numRowsInOneMessage : Math.max(numRows, 1);

        List<Record> records = new ArrayList<>();
        int from = 0;
        // A do-while, so that even data with no rows yields one record carrying the timestamp,
        // batch name and class names. For example, 5 rows by 2 start windows at 0, 2 and 4, giving
        // [0,2), [2,4) and [4,6) clipped to 5; then from is 6 and the loop stops.
        do {
            int to = from + step;
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("timestamp", data.getTimestamp());
            payload.put("batchName", data.getBatchName());
            // A null features map stays null in the payload rather than becoming an empty map.
            Map<String, List<Object>> features = null;
            if (data.getFeatures() != null) {
                features = new LinkedHashMap<>();
                for (Map.Entry<String, List<Object>> column : data.getFeatures().entrySet()) {
                    features.put(column.getKey(), rows(column.getValue(), from, to));
                }
            }
            payload.put("features", features);
            payload.put("predictions", rows(data.getPredictions(), from, to));
            // Class names and the two skip flags are not row data, so every record repeats them in
            // full.
            payload.put("classNames", data.getClassNames());
            payload.put("associationIds", rows(data.getAssociationIds(), from, to));
            payload.put("skipDriftTracking", data.getSkipDriftTracking());
            payload.put("skipAccuracyTracking", data.getSkipAccuracyTracking());
            // Time series data adds its per-row columns sliced by the same window, plus its
            // request parameters, whole, in every record.
            if (data instanceof MLOpsTimeSeriesPredictionsData) {
                MLOpsTimeSeriesPredictionsData timeSeries = (MLOpsTimeSeriesPredictionsData) data;
                payload.put("forecastDistance", rows(timeSeries.getForecastDistance(), from, to));
                payload.put("rowIndex", rows(timeSeries.getRowIndex(), from, to));
                payload.put("partition", rows(timeSeries.getPartition(), from, to));
                payload.put("seriesId", rows(timeSeries.getSeriesId(), from, to));
                payload.put("requestParameters", timeSeries.getRequestParameters());
            }
            records.add(build(PREDICTIONS_DATA, data.getDeploymentId(), data.getModelId(), payload));
            from = to;
        } while (from < numRows);
        return records;
    }

    /**
     * Both ends are clipped to the list length, so a list shorter than the window gives a shorter
     * or empty slice instead of failing; for example, 3 values with window [2,4) give one value.
     * The slice is copied into a new list, so the payload does not hold a view of the caller's
     * list.
     */
    private static <T> List<T> rows(List<T> values, int from, int to) {
        if (values == null) {
            return null;
        }
        return new ArrayList<>(values.subList(Math.min(from, values.size()), Math.min(to, values.size())));
    }

    public Collection<Record> buildAggregatePredictionDataRecord(MLOpsAggregatePredictionsData data)
            throws DRCommonException {
        throw new DRApiException("Reporting aggregate predictions is not supported by this library");
    }

    public Collection<Record> buildActualsData(MLOpsActualsData actualsData) throws DRCommonException {
        throw new DRApiException("Reporting actuals is not supported by this library");
    }

    /**
     * The row count is ignored; this overload refuses actuals just like the one-argument form.
     */
    public Collection<Record> buildActualsData(MLOpsActualsData actualsData, int numRowsInOneMessage)
            throws DRCommonException {
        return buildActualsData(actualsData);
    }

    public Collection<Record> buildAggregateStats(AggregatedStats aggregatedStats) throws DRCommonException {
        throw new DRApiException("Reporting aggregated stats is not supported by this library");
    }

    public Collection<Record> buildPredictionsStats(PredictionStatsBuilder predictionStatsBuilder)
            throws DRCommonException {
        throw new DRApiException("Reporting prediction stats is not supported by this library");
    }

    private Record build(String type, String deploymentId, String modelId, Object payload) throws DRCommonException {
        // The byte form is computed for both formats because the header length is always the UTF-8
        // byte count of the JSON, not its character count.
        String json = gson.toJson(payload);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        Object data;
        switch (dataFormat) {
            case JSON:
                data = json;
                break;
            case BYTE_ARRAY:
                data = bytes;
                break;
            default:
                throw new DRCommonException("Invalid data format: " + dataFormat);
        }
        // Each record gets a fresh random UUID as its id and the current time from
        // DateUtil.currentDate.
        RecordHeader header = new RecordHeader(UUID.randomUUID().toString(), type, dataFormat, deploymentId,
                                               modelId, DateUtil.currentDate(), bytes.length);
        return new Record(header, data);
    }
}

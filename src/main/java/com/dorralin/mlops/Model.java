/*
 * Reports monitoring data for a deployment through an output channel. The constructor builds the
 * channel from the config and spooler type, wraps it in a synchronous or asynchronous queue and
 * creates a record builder. Queue and builder share one data format, JSON unless a filesystem
 * spooler configures another. Every public report method first checks that a channel exists and
 * the queue has room, then turns its payload into records and submits them to the queue; most
 * validate the payload first. Prediction payloads with NaNs have them removed and trigger a
 * separate event submitted ahead of the prediction records.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.channel.IOutputChannel;
import com.dorralin.mlops.channel.OutputChannelFactory;
import com.dorralin.mlops.channel.OutputChannelQueue;
import com.dorralin.mlops.channel.OutputChannelQueueAsync;
import com.dorralin.mlops.channel.OutputChannelQueueSync;
import com.dorralin.mlops.common.api.MLOpsActualsData;
import com.dorralin.mlops.common.api.MLOpsAggregatePredictionsData;
import com.dorralin.mlops.common.api.MLOpsCustomMetric;
import com.dorralin.mlops.common.api.MLOpsDeploymentStats;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.api.MLOpsTimeSeriesPredictionsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRReportingException;
import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.Event;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsValidator;
import com.dorralin.mlops.common.records.MLOpsRecordBuilder;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.common.util.DateUtil;
import com.dorralin.mlops.stats.FeatureDescriptor;
import com.dorralin.mlops.stats.MLOpsStatsInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Model {
    private static final Logger logger = LoggerFactory.getLogger(Model.class);
    /**
     * The defaults are synchronous reporting and JSON format; these are instance fields, but every
     * instance holds the same values.
     */
    private final boolean DEFAULT_ASYNC_REPORTING_QUEUE = false;
    private final String DEFAULT_SPOOLER_DATA_FORMAT = DataFormat.JSON.toString();
    private static final String KEY_SEPARATOR = ";";

    /**
     * A null channel makes the public report methods throw DRApiException, while the two scoring
     * helpers return silently.
     */
    private IOutputChannel<Record> outputChannel;
    /**
     * Every record goes through this queue, and its fullness check gates every report.
     */
    private OutputChannelQueue reportQueue;
    private MLOpsRecordBuilder mlOpsRecordBuilder;

    Model(MappedConfig config, SpoolerType spoolerType, List<FeatureDescriptor> featureTypes) throws DRCommonException {
        outputChannel = OutputChannelFactory.create(config, spoolerType);

        boolean isAsync = config.getValueWithDefault("MLOPS_ASYNC_REPORTING", DEFAULT_ASYNC_REPORTING_QUEUE);
        DataFormat configuredDataFormat = DataFormat.JSON;
        // Only the filesystem spooler reads the configured format; other spooler types stay on
        // JSON.
        if (spoolerType == SpoolerType.FILESYSTEM) {
            String configuredDataFormatStr = config.getValueWithDefault("MLOPS_SPOOLER_DATA_FORMAT", DEFAULT_SPOOLER_DATA_FORMAT);
            configuredDataFormat = DataFormat.fromString(configuredDataFormatStr);
        }

        // Both queue variants receive the same config, format and channel; MLOPS_ASYNC_REPORTING
        // picks which one is built.
        if (isAsync) {
            reportQueue = new OutputChannelQueueAsync(config, configuredDataFormat, outputChannel);
        } else {
            reportQueue = new OutputChannelQueueSync(config, configuredDataFormat, outputChannel);
        }

        // The builder gets the same format as the queue, so records are encoded in the format the
        // queue was given.
        mlOpsRecordBuilder = new MLOpsRecordBuilder(configuredDataFormat);
    }

    /**
     * This method is used to report deployment level stats to MLOps
     *
     * @param deploymentId The deployment id for which these deployment level stats will be reported
     * @param modelId The modelId for which these deployment level stats will be reported
     * @param numPredictions numPredictions in this batch
     * @param predictionTimeMs prediction time in ms in this batch
     * @throws DRCommonException
     */
    public void reportDeploymentStats(String deploymentId, String modelId, long numPredictions,
                                         double predictionTimeMs) throws DRCommonException {
        // Deployment stats get no payload validation beyond the channel and queue check.
        validateChannelAndQueue();
        MLOpsDeploymentStats mlOpsDeploymentStats = new MLOpsDeploymentStats()
                .setDeploymentId(deploymentId).setModelId(modelId).setNumPredictions(numPredictions)
                .setPredictionTimeMs(predictionTimeMs);

        reportQueue.submit(mlOpsRecordBuilder.buildDeploymentStats(mlOpsDeploymentStats));
    }

    /**
     * Report deployment level stats.
     * @param mlOpsDeploymentStats The deployment stats including the prediction time and num of predictions
     * @throws DRCommonException
     */
    public void reportDeploymentStats(MLOpsDeploymentStats mlOpsDeploymentStats)
            throws DRCommonException {
        validateChannelAndQueue();
        reportQueue.submit(mlOpsRecordBuilder.buildDeploymentStats(mlOpsDeploymentStats));
    }

    /**
     * Wraps each feature value in a one-element immutable list so a single scored row fits the
     * column layout, e.g. {"age": 42} becomes {"age": [42]}.
     */
    private Map<String, List<Object>> convertFeatureDataList(Map<String, ?> featureData) {
        Map<String, List<Object>> featureDataList = new HashMap<>();
        for (Map.Entry<String, ?> entry : featureData.entrySet()) {
            featureDataList.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        return featureDataList;
    }

    void reportClassificationPredictionsSc(String deploymentId, String modelId, Map<String, ?> featureData,
                         Map<String, Double> predictions) throws DRCommonException {
        // Unlike validateChannelAndQueue, a missing channel or full queue makes this helper drop
        // the report silently, counting only the full-queue case as a buffer drop.
        if (outputChannel == null) {
            return;
        }

        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;
        }

        // Names and probabilities are filled in the same loop, so index i of each list belongs to
        // the same class whatever the map's iteration order.
        List<String> classNames = new ArrayList<>();
        List<Double> predictionsList = new ArrayList<>();
        for (Map.Entry<String, Double> entry : predictions.entrySet()) {
            classNames.add(entry.getKey());
            predictionsList.add(entry.getValue());
        }

        // The single row's probabilities go in as a one-element list, with drift and accuracy
        // tracking both enabled.
        MLOpsPredictionsData mlOpsPredictionsData = new MLOpsPredictionsData().setDeploymentId(deploymentId)
                .setModelId(modelId).setFeatures(convertFeatureDataList(featureData))
                .setPredictions(Collections.singletonList(predictionsList)).setClassNames(classNames)
                .setSkipDriftTracking(false).setSkipAccuracyTracking(false);

        reportPredictionsData(mlOpsPredictionsData);
    }

    void reportRegressionPredictionSc(String deploymentId, String modelId, Map<String, ?> featureData,
                         double prediction) throws DRCommonException {
        if (outputChannel == null) {
            return;
        }

        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;
        }

        // Same as the classification helper, but with one scalar prediction and no class names.
        MLOpsPredictionsData mlOpsPredictionsData = new MLOpsPredictionsData().setDeploymentId(deploymentId)
                .setModelId(modelId).setFeatures(convertFeatureDataList(featureData))
                .setPredictions(Collections.singletonList(prediction)).setSkipDriftTracking(false)
                .setSkipAccuracyTracking(false);

        reportPredictionsData(mlOpsPredictionsData);
    }

    public void reportPredictionsData(MLOpsPredictionsData mlOpsPredictionsData) throws DRCommonException {
        validateChannelAndQueue();
        // Validation runs before NaN removal, and the NaN event is submitted before the prediction
        // records. If the queue fills in between, the event's own check throws and the predictions
        // are not sent.
        mlOpsPredictionsData.validate();
        if (mlOpsPredictionsData.nanPredictionsPresent()) {
            mlOpsPredictionsData.removeNaNsIfAny();
            reportExternalNaNPredictionEvent(mlOpsPredictionsData);
        }

        Collection<Record> records;
        int byteLimit = outputChannel.getMessageByteSizeLimit();
        // A byte limit of -1 sends the data unsplit; any other value splits it into records of the
        // channel's rows-per-message count.
        if (byteLimit == -1) {
            records = mlOpsRecordBuilder.buildPredictionDataRecord(mlOpsPredictionsData);
        } else {
            int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();
            records = mlOpsRecordBuilder.buildPredictionDataRecord(mlOpsPredictionsData, numRowsInOneMessage);
        }

        reportQueue.submit(records);
    }

    /**
     * Also receives aggregate and time-series data, passed as MLOpsPredictionsData. For NaN
     * indexes 2 and 5 the message reads "External NaN Predictions for indices: 2, 5" and the count
     * is 2.
     */
    private void reportExternalNaNPredictionEvent(MLOpsPredictionsData mlOpsPredictionsData) throws DRCommonException {
        StringJoiner joiner = new StringJoiner(", ");
        for (Integer invalidIndex : mlOpsPredictionsData.getNanPredictionIndexes()) {
            joiner.add(invalidIndex.toString());
        }
        String message = "External NaN Predictions for indices: " + joiner.toString();

        Map<String, Object> nanData = new HashMap<String, Object>();
        nanData.put("modelId", mlOpsPredictionsData.getModelId());
        nanData.put("count", mlOpsPredictionsData.getNanPredictionIndexes().size());

        // The model id and NaN count travel as event data under the type "externalNaNPredictions"
        // with the deployment id; the third argument is left null.
        Event event = new Event(DateUtil.currentDate(), message, null,
                                mlOpsPredictionsData.getDeploymentId(), "externalNaNPredictions", nanData);
        reportEvent(event);
    }

    /**
     * Events pass the same channel and queue checks, so a full queue rejects the event and aborts
     * the calling report.
     */
    private void reportEvent(Event event) throws DRCommonException {
        validateChannelAndQueue();
        Collection<Record> records = mlOpsRecordBuilder.buildEventRecord(event);
        reportQueue.submit(records);
    }

    /**
     * This method is used to report aggregate predictions data to MLOps. This method has to be used when
     * features will be reported using time bucket aggregation, without providing exact features.
     * See the data object for more details
     *
     * @param mlOpsAggregatePredictionsData The aggregated features and predictions to report
     * @throws DRCommonException
     */
    public void reportAggregatePredictionsData(MLOpsAggregatePredictionsData mlOpsAggregatePredictionsData)
                                                                                    throws DRCommonException {
        validateChannelAndQueue();
        // Aggregate data is never split by the channel's message limits.
        mlOpsAggregatePredictionsData.validate();
        if (mlOpsAggregatePredictionsData.nanPredictionsPresent()) {
            mlOpsAggregatePredictionsData.removeNaNsIfAny();
            reportExternalNaNPredictionEvent(mlOpsAggregatePredictionsData);
        }

        Collection<Record> records = mlOpsRecordBuilder.buildAggregatePredictionDataRecord(mlOpsAggregatePredictionsData);
        reportQueue.submit(records);
    }

    /**
     * This method is used to report actuals data to MLOps. i.e. ground truth for a provided prediction.
     *
     * @param mlOpsActualsData Use class MLOpsActualsData to build each report for actuals data
     * @throws DRCommonException Exception in case of API invocation
     */
    public void reportActuals(MLOpsActualsData mlOpsActualsData) throws DRCommonException{
        validateChannelAndQueue();
        mlOpsActualsData.validate();

        int bytesLimit = outputChannel.getMessageByteSizeLimit();
        int numRowsInOneMessage = outputChannel.getFeatureDataRowsInOneMessage();
        // Actuals go unsplit only when both limits are -1; otherwise they are split using the
        // rows-per-message value.
        if (bytesLimit == -1 && numRowsInOneMessage == -1) {
            reportQueue.submit(mlOpsRecordBuilder.buildActualsData(mlOpsActualsData));
        } else {
            reportQueue.submit(mlOpsRecordBuilder.buildActualsData(mlOpsActualsData, numRowsInOneMessage));
        }
    }

    /**
     * Report TimeSeries prediction data.
     *
     * @param timeSeriesPredictionsData TimeSeries data
     * @return Always true.
     * @throws DRCommonException Exception in case of API invocation
     */
    public boolean reportRawTimeSeriesPredictionsData(MLOpsTimeSeriesPredictionsData timeSeriesPredictionsData) throws DRCommonException {
        // Validation and queue problems surface as exceptions, so a normal return is always true;
        // time-series data is never split by the channel limits.
        validateChannelAndQueue();
        timeSeriesPredictionsData.validate();
        if (timeSeriesPredictionsData.nanPredictionsPresent()) {
            timeSeriesPredictionsData.removeNaNsIfAny();
            reportExternalNaNPredictionEvent(timeSeriesPredictionsData);
        }

        Collection<Record> records = mlOpsRecordBuilder.buildPredictionDataRecord(timeSeriesPredictionsData);
        reportQueue.submit(records);
        return true;
    }

    /**
     * This method is used to pass aggregated stats collected locally.
     *
     * @param aggregatedStats The AggregatedStats object
     * @throws DRCommonException DRCommonException
     */
    public void reportAggregatedStats(AggregatedStats aggregatedStats) throws DRCommonException {
        validateChannelAndQueue();
        // An empty stats object is rejected with DRReportingException before anything is
        // submitted.
        if (aggregatedStats.isEmpty()) {
            throw new DRReportingException("aggregatedStats to report is empty");
        }

        reportQueue.submit(mlOpsRecordBuilder.buildAggregateStats(aggregatedStats));
    }

    public void reportPredictionsStats(PredictionStatsBuilder predictionStatsBuilder) throws DRCommonException {
        validateChannelAndQueue();
        PredictionStatsValidator predictionStatsValidator = new PredictionStatsValidator(predictionStatsBuilder);
        // A separate validator checks the builder, and its error text is appended to the
        // DRApiException message.
        if (!predictionStatsValidator.isValid()) {
            String validationError = predictionStatsValidator.getValidationError();
            throw new DRApiException("Invalid prediction stats: " + validationError);
        }
        reportQueue.submit(mlOpsRecordBuilder.buildPredictionsStats(predictionStatsBuilder));
    }

    /**
     * Delegates to the queue; this class holds no other resource to release.
     */
    public void shutdown() throws DRCommonException {reportQueue.shutdown();}

    /**
     * Runs at the start of every public report and in reportEvent. A null channel raises
     * DRApiException, while a full queue adds one buffer drop to the process-wide counter and
     * raises DRReportingException, whichever queue type is in use.
     */
    private void validateChannelAndQueue() throws DRApiException, DRReportingException {
        if (outputChannel == null) {
            throw new DRApiException("Output channel is not set.");
        }

        if (reportQueue.isMetricQueueFull()) {
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            throw new DRReportingException("The async metric queue is full.");
        }
    }

    /**
     * Like raw time-series reporting, returns true on every normal exit; the metric itself is not
     * validated here.
     */
    public boolean reportCustomMetric(MLOpsCustomMetric mlOpsCustomMetric) throws DRCommonException{
        validateChannelAndQueue();

        reportQueue.submit(mlOpsRecordBuilder.buildCustomMetric(mlOpsCustomMetric));
        return true;
    }
}

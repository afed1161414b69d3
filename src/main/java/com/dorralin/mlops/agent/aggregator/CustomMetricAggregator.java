/*
 * Sends each accumulated custom-metric record for one deployment to the server as its own POST
 * request. aggregateAndSend first checks the server API version, except in dry-run mode.
 * postCustomMetricRequest then parses each record's metric JSON into CustomMetricData and passes
 * it to postCustomMetric. postCustomMetric builds the URL and JSON body and calls the inherited
 * post. A record that cannot be read, parsed or posted is logged and skipped, and the rest of the
 * batch still goes out.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.metrics.CustomMetricData;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.time.Duration;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMetricAggregator extends Aggregator {
  private static final Logger logger = LoggerFactory.getLogger(CustomMetricAggregator.class);
  /**
   * Together with the minor version, this sets 2.28 as the lowest server API version that accepts
   * custom metrics; an older server causes the whole batch to be dropped.
   */
  private static final int MINIMUM_MAJOR_VERSION = 2;
  private static final int MINIMUM_MINOR_VERSION = 28;

  public CustomMetricAggregator(long maxAccumRecords, Duration timeout,
      MLOpsHttpClient agentHttpClient, MLOpsHttpAsyncClient asyncHttpClient,
      boolean useAsyncPostToDR, AgentChannel channel)
      throws DRAgentException {
    super(maxAccumRecords, timeout, agentHttpClient, asyncHttpClient, useAsyncPostToDR,
        DataType.CUSTOM_METRIC, channel);
  }

  /**
   * This variant posts synchronously only: it passes no async client and sets the async flag to
   * false.
   */
  public CustomMetricAggregator(long maxAccumRecords, Duration timeout,
      MLOpsHttpClient mlOpsHttpClient, AgentChannel channel) throws DRAgentException {
    super(maxAccumRecords, timeout, mlOpsHttpClient, null, false, DataType.CUSTOM_METRIC, channel);
  }

  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) {
    // Dry-run skips the version gate entirely; outside dry-run, a server reporting 2.27 makes
    // every record in this batch be dropped with a single log line.
    if (!AggregatorConfig.isDryRun() && isApiVersionOlderThan(MINIMUM_MAJOR_VERSION, MINIMUM_MINOR_VERSION)) {
      logger.error("Posting custom metrics is available from DR Server API Version '"
          + MINIMUM_MAJOR_VERSION + "." + MINIMUM_MINOR_VERSION + "', Current DR Server API Version: '"
          + majorVersion + "." + minorVersion + "',  Skipping the records");
      return;
    }
    postCustomMetricRequest(deploymentAccumRecords);
  }

  private void postCustomMetric(String deploymentId, CustomMetricData customMetricData,
      String recordId) {
    try {
      String url = DataType.CUSTOM_METRIC.buildUrl(
          AggregatorConfig.getMlocURL(),
          deploymentId, customMetricData.getCustomMetricId());

      // The body is built by hand as {"buckets":<Gson JSON of the buckets>,"modelId": "<modelId>"}
      // and then passed through the custom-metric buildPayload.
      String payload = "{"
          + "\"buckets\":" + new Gson().toJson(customMetricData.getBuckets()) + ","
          + "\"" + "modelId" + "\""
          + ": "
          + "\"" + customMetricData.getModelId() + "\""
          + "}";

      payload = DataType.CUSTOM_METRIC.buildPayload(payload);
      logger.debug("URL: [" + url + "]");
      logger.debug("Payload of custom metric: " + payload);

      // The record id goes in a one-element list because each custom metric is posted on its own,
      // not with the rest of the batch.
      post(url, payload, deploymentId, Collections.singletonList(recordId));
    } catch (DRCommonException e) {
      // Catching here keeps one failed URL build or post from stopping the loop in
      // postCustomMetricRequest.
      logger.error("Failed to post custom metric: " + e.getMessage());
    }
  }

  private void postCustomMetricRequest(DeploymentAccumRecords customMetric) {
    String deploymentId = customMetric.deploymentId;
    for (final Record record : customMetric.records) {
      String metricJson;
      try {
        metricJson = record.getMetricString();
      } catch (Exception e) {
        logger.error(
            "Invalid metrics string, ignoring the record of type: " + DataType.CUSTOM_METRIC);
        continue;
      }
      logger.debug("metricJson: " + metricJson);

      CustomMetricData customMetricData;
      try {
        // Parsing uses the gson instance inherited from Aggregator; malformed JSON or an
        // unparsable number skips only this record.
        customMetricData = Metric.fromJson(gson, metricJson, CustomMetricData.class);
      } catch (JsonSyntaxException | NumberFormatException e) {
        logger.error("Failed to de-serialize custom metric: " + e);
        continue;
      }

      postCustomMetric(deploymentId, customMetricData, record.getId());
    }
  }
}

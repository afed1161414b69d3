/*
 * Forwards each accumulated event record for a deployment to the server as its own POST request.
 * aggregateAndSend drops the batch when the server API is older than 2.21, except in dry-run mode.
 * Otherwise postRemoteEventRequest parses each record into an Event and calls postEvent. postEvent
 * builds the deployment's event URL, reshapes the payload map through buildEventPayload and posts
 * it with the inherited post. A failure to read, parse or post a record is logged, and only that
 * record is skipped.
 */
package com.dorralin.mlops.agent.aggregator;

import com.dorralin.mlops.agent.channels.AgentChannel;
import com.dorralin.mlops.agent.client.MLOpsHttpAsyncClient;
import com.dorralin.mlops.agent.exceptions.DRAgentException;
import com.dorralin.mlops.common.client.MLOpsHttpClient;
import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRHttpException;
import com.dorralin.mlops.common.metrics.Event;
import com.dorralin.mlops.common.metrics.Metric;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAggregator extends Aggregator {
  private static final Logger logger = LoggerFactory.getLogger(EventAggregator.class);
  private static final int MINIMUM_MAJOR_VERSION = 2;
  /**
   * Events need server API 2.21 or newer; older servers have the whole batch skipped in
   * aggregateAndSend.
   */
  private static final int MINIMUM_MINOR_VERSION = 21;

  public EventAggregator(long maxAccumRecords, Duration timeout, MLOpsHttpClient MLOpsHttpClient,
      MLOpsHttpAsyncClient asyncHttpClient, boolean useAsyncPostToDR, AgentChannel channel)
      throws DRAgentException {
    super(maxAccumRecords, timeout, MLOpsHttpClient, asyncHttpClient, useAsyncPostToDR,
        DataType.EVENT, channel);
  }

  @Override
  void aggregateAndSend(DeploymentAccumRecords deploymentAccumRecords) {
    if (!AggregatorConfig.isDryRun() && isApiVersionOlderThan(MINIMUM_MAJOR_VERSION, MINIMUM_MINOR_VERSION)) {
      logger.error("Posting remote events is available from DR Server API Version '"
          + MINIMUM_MAJOR_VERSION + "." + MINIMUM_MINOR_VERSION +"', Current DR Server API Version: '"
          + majorVersion + "." + minorVersion + "',  Skipping the records");
      return;
    }
    postRemoteEventRequest(deploymentAccumRecords);
  }


  /**
   * Starts from the event's generic payload map. For two event types, it copies the event data
   * under a type-specific key and removes the generic "data" key. Every other type is returned as
   * built.
   */
  private Map<String, Object> buildEventPayload(Event event) {
    Map<String, Object> eventData = event.getEventData();
    Map<String, Object> eventPayload = event.buildPayloadMap();

    boolean removeDataKey = true;
    switch (event.getEventType()) {
      case "prediction_request.failed":
        Map<String, Object> predictionRequestData = event.getPredictionRequestData();
        if (predictionRequestData != null) {
          // For a failed prediction request, dedicated prediction-request data is used when
          // present; when it is null the plain event data is used, so the key is always set.
          eventPayload.put("predictionRequestData", predictionRequestData);
        } else {
          eventPayload.put("predictionRequestData", eventData);
        }
        break;
      case "externalNaNPredictions":
        eventPayload.put("externalNanPredictionsData", eventData);
        break;
      default:
        removeDataKey = false;
    }
    if (removeDataKey) {
      // Example: an "externalNaNPredictions" event ends with its data under
      // "externalNanPredictionsData" and no "data" entry, so the data is not sent twice.
      eventPayload.remove("data");
    }

    return eventPayload;
  }

  private void postEvent(String deploymentId, Event event, String recordId) {
    String url;
    try {
      // The event URL depends only on the base URL and the deployment id; a failure here drops
      // just this one event.
      url = DataType.EVENT.buildUrl(AggregatorConfig.getMlocURL(), deploymentId);
    } catch (DRCommonException e) {
      logger.error("URI Syntax error: " + e.getMessage()
          + "Ignoring event: " + event.getEventType());
      return;
    }

    Map<String, Object> eventPayload = buildEventPayload(event);
    if (eventPayload == null) {
      return;
    }
    String payload = DataType.EVENT.buildPayload(new Gson().toJson(eventPayload));
    try {
      // A post failure is logged for this event only, and the loop in postRemoteEventRequest goes
      // on to the next record.
      post(url, payload, deploymentId, Collections.singletonList(recordId));
    } catch (DRHttpException e) {
      logger.error("Failed to post the event of type: " + event.getEventType()
          + "Error: " + e.getMessage());
    }
  }

  private void postRemoteEventRequest(DeploymentAccumRecords events) {
    String deploymentId = events.deploymentId;
    for (final Record record : events.records) {
      String metricJson;
      try {
        metricJson = record.getMetricString();
      } catch (DRCommonException e) {
        logger.error(
            "Invalid metrics string, ignoring the record of type: " + DataType.EVENT);
        continue;
      }
      // As with the custom metric path, a malformed event record is skipped and the loop continues
      // with the remaining records.
      Event event;
      try {
        // JsonParseException also covers Gson's JsonSyntaxException, so both malformed and
        // mismatched event JSON skip only this record.
        event = Metric.fromJson(gson, metricJson, Event.class);
      } catch (JsonParseException e) {
        logger.error("Invalid event json, ignoring the record of type: " + DataType.EVENT
            + " Error: " + e.getMessage());
        continue;
      }
      postEvent(deploymentId, event, record.getId());
    }
  }

}

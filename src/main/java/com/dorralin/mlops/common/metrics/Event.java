package com.dorralin.mlops.common.metrics;

import java.util.Map;

/**
 * An event of a deployment, such as "externalNaNPredictions". The fields are the event payload.
 */
public class Event extends Metric {
    /**
     * Gson writes these fields under their names, so renaming one changes the JSON keys of the
     * payload.
     */
    private final String timestamp;
    private final String message;
    private final Map<String, Object> predictionRequestData;
    private final String deploymentId;
    private final String eventType;
    private final Map<String, Object> data;

    /**
     * @param timestamp             ISO-8601 time of the event, see DateUtil.currentDate
     * @param message               human readable text
     * @param predictionRequestData the request the event is about, or null
     * @param deploymentId          the deployment the event belongs to
     * @param eventType             the kind of event
     * @param data                  details of the event
     */
    public Event(String timestamp, String message, Map<String, Object> predictionRequestData,
                 String deploymentId, String eventType, Map<String, Object> data) {
        this.timestamp = timestamp;
        this.message = message;
        this.predictionRequestData = predictionRequestData;
        this.deploymentId = deploymentId;
        this.eventType = eventType;
        this.data = data;
    }

    /**
     * Used for the record header; events carry a null model id there.
     */
    public String getDeploymentId() {
        return deploymentId;
    }
}

/*
 * Pairs a list of metric values with a list of timestamps for one deployment, model and metric. It
 * turns them into buckets, each a map with a "timestamp" and a "value" entry taken from the same
 * position. getBuckets builds them on first use, while validate always rebuilds them, so values or
 * timestamps set after buckets exist are only seen after validate.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MLOpsCustomMetric {
  private final static String MLOPS_CUSTOM_METRIC_TIMESTAMP_KEY = "timestamp";
  private final static String MLOPS_CUSTOM_METRIC_VALUE_KEY = "value";

  private String deploymentId;
  private String modelId;
  private String metricId;
  private List<Double> values;
  private List<String> timestamps;
  private List<Map<String, Object> > buckets;

  public MLOpsCustomMetric setDeploymentId(String deploymentId) {
    this.deploymentId = deploymentId;
    return this;
  }

  public MLOpsCustomMetric setModelId(String modelId) {
    this.modelId = modelId;
    return this;
  }

  public MLOpsCustomMetric setMetricId(String metricId) {
    this.metricId = metricId;
    return this;
  }

  public MLOpsCustomMetric setValues(List<Double> values) {
    this.values = values;
    return this;
  }

  public MLOpsCustomMetric setTimestamps(List<String> timestamps) {
    this.timestamps = timestamps;
    return this;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getModelId() {
    return modelId;
  }

  public String getMetricId() {
    return metricId;
  }

  public List<Double> getValues() {
    return values;
  }

  public List<String> getTimestamps() {
    return timestamps;
  }

  public List<Map<String, Object> > getBuckets() throws DRCommonException {
    // An empty bucket list also triggers a rebuild, so with zero values every call builds again.
    if (buckets == null || buckets.isEmpty()) {
      buildBuckets();
    }
    return buckets;
  }

  public void buildBuckets() throws DRCommonException {
    // The two lengths must match before pairing, and if either list was never set, size() on null
    // throws NullPointerException. For timestamps [t1, t2] and values [1.0, 2.0], the buckets
    // become {timestamp=t1, value=1.0} and {timestamp=t2, value=2.0}.
    if (getTimestamps().size() != getValues().size()) {
      throw new DRCommonException("Number of values " + getValues().size()
                               + " does not match number of timestamps " + getTimestamps().size());
    }
    // build buckets
    buckets = new ArrayList<>();
    for (int i = 0; i< getValues().size(); i++) {
      Map<String, Object> bucket = new HashMap<>();
      bucket.put(MLOPS_CUSTOM_METRIC_TIMESTAMP_KEY, getTimestamps().get(i));
      bucket.put(MLOPS_CUSTOM_METRIC_VALUE_KEY, getValues().get(i));
      buckets.add(bucket);
    }
  }

  public void validate() throws DRCommonException {
    buildBuckets();
  }
}

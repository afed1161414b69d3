/*
 * Holds the stats of one deployment batch through setters that each return this, so calls chain.
 * MLOpsRecordBuilder.buildDeploymentStats reads the two ids for the record header and lets Gson
 * serialize every field, including the count and the time, as the payload.
 */
package com.dorralin.mlops.common.api;

/**
 * Hold deployment level stats: how many predictions a batch made and how long it took
 */
public class MLOpsDeploymentStats {
  private String deploymentId;
  private String modelId;
  private long numPredictions;
  private double predictionTimeMs;

  public MLOpsDeploymentStats setDeploymentId(String deploymentId) {
    this.deploymentId = deploymentId;
    return this;
  }

  public MLOpsDeploymentStats setModelId(String modelId) {
    this.modelId = modelId;
    return this;
  }

  public MLOpsDeploymentStats setNumPredictions(long numPredictions) {
    this.numPredictions = numPredictions;
    return this;
  }

  public MLOpsDeploymentStats setPredictionTimeMs(double predictionTimeMs) {
    this.predictionTimeMs = predictionTimeMs;
    return this;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getModelId() {
    return modelId;
  }
}

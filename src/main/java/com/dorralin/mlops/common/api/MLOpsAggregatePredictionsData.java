/*
 * Carries one batch of prediction rows and feature columns, plus settings for aggregated
 * statistics: feature types, histogram bin and distinct category counts, segment attributes and a
 * prediction timestamp column. The inherited setters are overridden only to return this subtype,
 * so a single chain can mix base and aggregate setters. validate must run before the data is used.
 * It checks feature and prediction counts and refuses association IDs. It replaces predictions and
 * class names with their validated form and records NaN prediction indexes for removeNaNsIfAny.
 * Last, it checks the timestamp column against the feature names.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.util.CopyData;
import com.dorralin.mlops.stats.FeatureDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Hold structured data used to report aggregate predictions
 */
public class MLOpsAggregatePredictionsData extends MLOpsPredictionsData {
  // Feature pre/post-processing information.
  private List<FeatureDescriptor> featureTypes; // feature types of features (categorical, numeric, etc.)
  private Integer histogramBinCount;
  private Integer distinctCategoryCount;
  // Segment information
  private Integer segmentValueCount;
  private List<String> segmentAttributes; // segment value columns in input features
  // Prediction timestamp information
  private String predictionTimestampColumnName;
  private String predictionTimestampColumnFormat;

  /**
   * Returning this subtype keeps chains typed: new
   * MLOpsAggregatePredictionsData().setDeploymentId(d).setHistogramBinCount(10) compiles only
   * because this override narrows the return type.
   */
  @Override
  public MLOpsAggregatePredictionsData setDeploymentId(String deploymentId) {
    super.setDeploymentId(deploymentId);
    return this;
  }

  @Override
  public MLOpsAggregatePredictionsData setModelId(String modelId) {
    super.setModelId(modelId);
    return this;
  }

  @Override
  public MLOpsAggregatePredictionsData setBatchName(String batchName) {
    super.setBatchName(batchName);
    return this;
  }

  @Override
  public MLOpsAggregatePredictionsData setFeatures(Map<String, List<Object>> features) {
    super.setFeatures(features);
    return this;
  }

  @Override
  public MLOpsAggregatePredictionsData setPredictions(List<?> predictions) {
    super.setPredictions(predictions);
    return this;
  }

  @Override
  public MLOpsAggregatePredictionsData setClassNames(List<String> classNames) {
    super.setClassNames(classNames);
    return this;
  }

  public MLOpsAggregatePredictionsData setFeatureTypes(List<FeatureDescriptor> featureTypes) {
    this.featureTypes = CopyData.listCopy(featureTypes);
    return this;
  }

  public MLOpsAggregatePredictionsData setHistogramBinCount(Integer histogramBinCount) {
    this.histogramBinCount = histogramBinCount;
    return this;
  }

  public MLOpsAggregatePredictionsData setDistinctCategoryCount(Integer distinctCategoryCount) {
    this.distinctCategoryCount = distinctCategoryCount;
    return this;
  }

  public MLOpsAggregatePredictionsData setSegmentValueCount(Integer segmentValueCount) {
    this.segmentValueCount = segmentValueCount;
    return this;
  }

  public MLOpsAggregatePredictionsData setSegmentAttributes(List<String> segmentAttributes) {
    // Keeps the caller's list itself rather than a CopyData copy as setFeatureTypes does, so later
    // changes the caller makes to that list show through getSegmentAttributes.
    this.segmentAttributes = segmentAttributes;
    return this;
  }

  public MLOpsAggregatePredictionsData setPredictionTimestampColumnName(String predictionTimestampColumnName) {
    this.predictionTimestampColumnName = predictionTimestampColumnName;
    return this;
  }

  public MLOpsAggregatePredictionsData setPredictionTimestampColumnFormat(String predictionTimestampColumnFormat) {
    this.predictionTimestampColumnFormat = predictionTimestampColumnFormat;
    return this;
  }

  public List<FeatureDescriptor> getFeatureTypes() {
    return featureTypes;
  }

  public Integer getHistogramBinCount() {
    return histogramBinCount;
  }

  public Integer getDistinctCategoryCount() {
    return distinctCategoryCount;
  }

  public Integer getSegmentValueCount() {
    return segmentValueCount;
  }

  public List<String> getSegmentAttributes() {
    return segmentAttributes;
  }

  public String getPredictionTimestampColumnName() {
    return predictionTimestampColumnName;
  }

  public String getPredictionTimestampColumnFormat() {
    return predictionTimestampColumnFormat;
  }

  /**
   * Validates the MLOpsAggregatePredictionsData object upon setting.
   * If valid, returns nothing; otherwise raise DRApiException
   */
  @Override
  public void validate()
      throws DRCommonException {
    // Require either features or predictions, at least one of them must be present.
    if (!featuresPresent() && !predictionsPresent()) {
      // An empty map or empty list counts as absent here, because featuresPresent and
      // predictionsPresent also test for emptiness.
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    }

    // The feature row count is the size of whichever column the feature map's iterator yields
    // first. With 3 columns of 5 values and 4 predictions, this throws "Number of features (5)
    // differ from number of predictions (4)".
    if (featuresPresent() && predictionsPresent() && getNumFeatureRecords() != getNumPredictions()) {
      throw new DRApiException("Number of features (" + getNumFeatureRecords() + ") differ from number of predictions ("
                                 + getNumPredictions() + ")"
      );
    }

    // reject associationsIds
    if(associationIdsPresent()) {
      // This check runs after the count match, so when both problems exist the count mismatch is
      // the one reported.
      throw new DRApiException("Associations ID is not valid field for aggregated stats");
    }

    // validate predictions and replace with validated data if present
    if (predictionsPresent()) {
      ValidationUtils.ValidatedInput validatedInput = ValidationUtils.validatePredictions(getPredictions(),
          getClassNames()
      );
      // The validated predictions, class names and NaN row indexes replace what the caller set, so
      // the getters and removeNaNsIfAny see the validated form from here on.
      super.setPredictions(validatedInput.getPredictions());
      super.setClassNames(validatedInput.getClassNames());
      super.setNanPredictionIndexes(validatedInput.getNanPredictionIndexes());
    }

    // If prediction timestamp column name and format are both set, make sure the feature exists in the dataset
    if (predictionTimestampColumnName != null &&
        !predictionTimestampColumnName.isEmpty() &&
        predictionTimestampColumnFormat != null &&
        !predictionTimestampColumnFormat.isEmpty()) {
      // Runs only when both name and format are non-empty. A name "ts" with features holding only
      // "price" throws, while an empty format skips the check entirely.
      if (getFeatures() == null || !getFeatures().containsKey(predictionTimestampColumnName)) {
        throw new DRApiException(
            "Prediction timestamp column '" + predictionTimestampColumnName + "' is not present in features");
      }
    }
  }
}

package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.util.CopyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hold structured data used to report predictions
 */
public class MLOpsPredictionsData {
  private String deploymentId;
  private String modelId;
  // optional batch name
  private String batchName;
  private String timestamp;
  // feature values keyed by feature name
  private Map<String, List<Object>> features;
  // list of predictions
  private List<?> predictions;
  private List<String> classNames;
  // optional association Ids
  private List<String> associationIds;
  // optional driftTracker flag disables/enables tracking Drift
  private boolean skipDriftTracking;
  // optional accuracyTracker flag disables/enables tracking Accuracy
  private boolean skipAccuracyTracking;

  /**
   * Set by validate(). Read by removeNaNsIfAny here and in subclasses, which is why it is
   * protected.
   */
  protected List<Integer> nanPredictionIndexes;

  public MLOpsPredictionsData setDeploymentId(String deploymentId) {
    this.deploymentId = deploymentId;
    return this;
  }

  public MLOpsPredictionsData setModelId(String modelId) {
    this.modelId = modelId;
    return this;
  }

  public MLOpsPredictionsData setTimestamp(String timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public MLOpsPredictionsData setFeatures(Map<String, List<Object>> features) {
    this.features = CopyData.mapCopy(features);
    return this;
  }

  /**
   * Sets the features based on the <code>featuresList</code>. The <code>featuresList</code> contains
   * a <code>List</code> of features as a <code>Map</code>. The <code>Map</code>
   * must have the same feature names for all features. Also, the ordering of feature values must be
   * the same.
   *
   * Example of features data
   * [
   *   {
   *     "feature1": 100e6,
   *     "feature2": "str1_2",
   *   }, <- first record
   *   {
   *     "feature1": 100e5,
   *     "feature2": "str6_5",
   *   }, <- second record
   * ]// features
   *
   * @param featuresList List of <code>Map</code> objects which are a key, value pair of feature name
   *                 to features value
   * @return Self
   */
  public MLOpsPredictionsData setFeatures(List<Map<String, Object>> featuresList) {
    // Unlike the Map overload, this stores freshly built lists rather than going through CopyData.
    HashMap<String, List<Object>> compressedFeatures = this.compressListOfFeatureDicts(featuresList);
    this.features = compressedFeatures;
    return this;
  }

  public MLOpsPredictionsData setPredictions(List<?> predictions) {
    this.predictions = CopyData.listCopy(predictions);
    return this;
  }

  public MLOpsPredictionsData setClassNames(List<String> classNames) {
    this.classNames = CopyData.listCopy(classNames);
    return this;
  }

  public MLOpsPredictionsData setAssociationIds(List<String> associationIds) {
    this.associationIds = CopyData.listCopy(associationIds);
    return this;
  }
  public MLOpsPredictionsData setSkipDriftTracking(boolean skipDriftTracking) {
    this.skipDriftTracking = skipDriftTracking;
    return this;
  }

  public MLOpsPredictionsData setSkipAccuracyTracking(boolean skipAccuracyTracking) {
    this.skipAccuracyTracking = skipAccuracyTracking;
    return this;
  }

  public MLOpsPredictionsData setBatchName(String batchName) {
    this.batchName = batchName;
    return this;
  }

  protected MLOpsPredictionsData setNanPredictionIndexes(List<Integer> nanPredictionIndexes) {
    this.nanPredictionIndexes = nanPredictionIndexes;
    return this;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getModelId() {
    return modelId;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public Map<String, List<Object>> getFeatures() {
    return features;
  }

  public List<?> getPredictions() {
    return predictions;
  }

  public List<String> getClassNames() {
    return classNames;
  }

  public List<String> getAssociationIds() {
    return associationIds;
  }

  public boolean getSkipDriftTracking() {
    return skipDriftTracking;
  }

  public boolean getSkipAccuracyTracking() {
    return skipAccuracyTracking;
  }

  public String getBatchName() {
    return batchName;
  }

  /**
   * Null and empty are treated the same: both mean absent.
   */
  protected boolean featuresPresent() {
    return features != null && !features.isEmpty();
  }

  protected boolean predictionsPresent() {
    return predictions != null && !predictions.isEmpty();
  }

  protected boolean associationIdsPresent() {
    return associationIds != null && !associationIds.isEmpty();
  }

  /**
   * Returns the number of feature records. For example,
   * if there are 5 feature columns and each column has 15 values, the number of feature
   records would be 15
   *
   * @return number of feature records
   */
  protected int getNumFeatureRecords() {
    // Counts only the first column's values and assumes every column has the same length. HashMap
    // order is arbitrary, so uneven columns give an unpredictable count. Example: 5 columns of 15
    // values each gives 15.
    return featuresPresent() ? features.entrySet().iterator().next().getValue().size() : 0;
  }

  protected int getNumPredictions() {
    return predictionsPresent() ? predictions.size() : 0;
  }

  /**
   * Validates the MLOpsPredictionsData object upon setting.
   * If valid, returns nothing; otherwise raise DRApiException
   */
  public void validate()
      throws DRCommonException {
    // Require either features or predictions, at least one of them must be present.
    if (!featuresPresent() && !predictionsPresent()) {
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    }

    // A length check is only needed when both are present. Either one may be reported alone.
    if (featuresPresent() && predictionsPresent() && getNumFeatureRecords() != getNumPredictions()) {
      throw new DRApiException("Number of features (" + getNumFeatureRecords() + ") differ from number of predictions ("
                                 + getNumPredictions() + ")"
      );
    }

    // validate predictions and replace with validated data if present
    if (predictionsPresent()) {
      // The validated predictions and class names replace the originals. The NaN indexes are kept
      // so that removeNaNsIfAny can drop those rows later.
      ValidationUtils.ValidatedInput validatedInput = ValidationUtils.validatePredictions(predictions, classNames);
      setPredictions(validatedInput.getPredictions());
      setClassNames(validatedInput.getClassNames());
      setNanPredictionIndexes(validatedInput.getNanPredictionIndexes());

      // validate association IDs
      if (associationIdsPresent()) {
        // Association IDs are checked against the prediction count only, so they are not validated
        // when only features are sent.
        ValidationUtils.validateAssociationIds(associationIds, getNumPredictions());
      }
    }
  }

  /**
   * Turns row-oriented records into column lists. Example: [{a:1,b:2},{a:3,b:4}] becomes {a:[1,3],
   * b:[2,4]}. A null list returns null, so features become unset. A record missing a key gives
   * that column fewer values, and its rows no longer line up with the other columns.
   */
  private HashMap<String, List<Object>> compressListOfFeatureDicts(List<Map<String, Object>> listOfFeatureDicts) {
    if (listOfFeatureDicts == null) {
      return null;
    }
    // process list<dict> to dict<list>
    HashMap<String, List<Object>> featureData = new HashMap<>();
    for (Map<String, Object> sample : listOfFeatureDicts) {
      for (Map.Entry<String, Object> entry: sample.entrySet()) {
        List<Object> featureValues = featureData.get(entry.getKey());
        if (featureValues == null) {
          featureValues = new ArrayList<>();
          featureData.put(entry.getKey(), featureValues);
        }
        featureValues.add(entry.getValue());
      }
    }
    return featureData;
  }

  public void removeNaNsIfAny() {
    if (!nanPredictionsPresent())
      return;

    // Walks the indexes from last to first so that each removal does not shift the positions still
    // to be removed. This relies on the indexes being in ascending order.
    for (int i = nanPredictionIndexes.size() - 1; i >= 0; i--) {
      // Unboxing to int makes the calls below use List.remove(int index), not remove(Object),
      // which would look for a matching element instead of a position.
      int invalidIndex = nanPredictionIndexes.get(i);

      // remove invalid rows across different arrays
      if (featuresPresent()) {
        // Every feature column loses the same row, so the columns stay aligned with the
        // predictions.
        for (Map.Entry<String, List<Object>> entry: features.entrySet()) {
          List<Object> featureValues = entry.getValue();
          featureValues.remove(invalidIndex);
        }
      }

      if (predictionsPresent())
        predictions.remove(invalidIndex);

      if (associationIdsPresent())
        associationIds.remove(invalidIndex);
    }
  }

  public boolean nanPredictionsPresent() {
    return nanPredictionIndexes != null && nanPredictionIndexes.size() > 0;
  }

  public List<Integer> getNanPredictionIndexes() { return nanPredictionIndexes; }

}

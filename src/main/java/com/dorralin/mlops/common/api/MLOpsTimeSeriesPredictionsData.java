/*
 * Carries raw time series predictions with per-row forecast distance, row index, partition and
 * optional series ID lists, plus request parameters. The inherited setters are overridden only to
 * return this subtype for chaining. validate caps feature rows and predictions at 10000, replaces
 * predictions and class names with their validated form and records NaN row indexes. It then
 * matches each per-row list against the prediction count and rewrites request parameter names.
 * removeNaNsIfAny drops those NaN rows from the inherited lists and the time series lists alike,
 * so it relies on a completed validate.
 */
package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.util.CopyData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hold structured data used to report TimeSeries predictions
 */
public class MLOpsTimeSeriesPredictionsData extends MLOpsPredictionsData {
  /**
   * These are per-call limits. MAX_TS_PREDICTIONS bounds the validated prediction list, and
   * MAX_TS_FEATURES bounds the number of rows in the first feature column, not the number of
   * columns.
   */
  private static final int MAX_TS_PREDICTIONS = 10000;
  private static final int MAX_TS_FEATURES = 10000;

  private Map<String, Object> requestParameters;
  private List<Integer> forecastDistance;
  private List<Integer> rowIndex;
  private List<String> partition;
  private List<String> seriesId;

  @Override
  public MLOpsTimeSeriesPredictionsData setModelId(String modelId) {
    super.setModelId(modelId);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setDeploymentId(String deploymentId) {
    super.setDeploymentId(deploymentId);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setTimestamp(String timestamp) {
    super.setTimestamp(timestamp);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setFeatures(Map<String, List<Object>> features) {
    super.setFeatures(features);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setAssociationIds(List<String> associationIds) {
    super.setAssociationIds(associationIds);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setClassNames(List<String> classNames) {
    super.setClassNames(classNames);
    return this;
  }

  public MLOpsTimeSeriesPredictionsData setForecastDistance(List<Integer> forecastDistance) {
    this.forecastDistance = CopyData.listCopy(forecastDistance);
    return this;
  }

  public MLOpsTimeSeriesPredictionsData setPartition(List<String> partition) {
    this.partition = CopyData.listCopy(partition);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setSkipDriftTracking(boolean skipDriftTracking) {
    super.setSkipDriftTracking(skipDriftTracking);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setSkipAccuracyTracking(boolean skipAccuracyTracking) {
    super.setSkipAccuracyTracking(skipAccuracyTracking);
    return this;
  }

  public MLOpsTimeSeriesPredictionsData setRequestParameters(Map<String, Object> requestParameters) {
    this.requestParameters = requestParameters;
    return this;
  }

  public MLOpsTimeSeriesPredictionsData setRowIndex(List<Integer> rowIndex) {
    this.rowIndex = CopyData.listCopy(rowIndex);
    return this;
  }

  @Override
  public MLOpsTimeSeriesPredictionsData setPredictions(List<?> predictions) {
    super.setPredictions(predictions);
    return this;
  }

  public MLOpsTimeSeriesPredictionsData setSeriesId(List<String> seriesId) {
    this.seriesId = CopyData.listCopy(seriesId);
    return this;
  }

    public List<String> getPartition() {
    return partition;
  }

  public List<Integer> getRowIndex() {
    return rowIndex;
  }

  public List<String> getSeriesId() {
    return seriesId;
  }

  public List<Integer> getForecastDistance() {
    return forecastDistance;
  }

  public Map<String, Object> getRequestParameters() {
    return requestParameters;
  }

  /**
   * Validates the MLOpsTimeSeriesPredictionsData object upon setting.
   * If valid, returns nothing; otherwise raise DRApiException
   */
  @Override
  public void validate()
      throws DRCommonException {
    // Require either features or predictions, at least one of them must be present.
    if (!featuresPresent() && !predictionsPresent()) {
      throw new DRApiException("One of `featuresData` or `predictions` argument is required");
    } else if (featuresPresent()) {
      // Rows are counted from whichever feature column the map's iterator gives first. So 10001
      // values in that column throw, while the number of columns plays no part in this check.
      int numFeatureRecords = getFeatures().entrySet().iterator().next().getValue().size();
      if (numFeatureRecords > MAX_TS_FEATURES) {
        throw new DRApiException(
            "MLOps library currently supports posting only " + MAX_TS_FEATURES + " features in a single call");
      }
    }

    // validate predictions and replace with validated data if present
    if (predictionsPresent()) {
      // Taken before validation replaces the list; only the association ID check below uses it,
      // while the other checks use the validated size.
      int numPredictions = super.getPredictions().size();
      ValidationUtils.ValidatedInput validatedInput = ValidationUtils.validatePredictions(getPredictions(),
          getClassNames()
      );
      setPredictions(validatedInput.getPredictions());
      setClassNames(validatedInput.getClassNames());

      setNanPredictionIndexes(validatedInput.getNanPredictionIndexes());

      if (getPredictions().size() > MAX_TS_PREDICTIONS) {
        throw new DRApiException(
            "MLOps library currently supports posting only " + MAX_TS_PREDICTIONS + " predictions in a single call");
      }

      // Uses the same first-column row count as above, so 3 feature rows with 4 predictions throw.
      if (featuresPresent()
          && getFeatures().entrySet().iterator().next().getValue().size() != getPredictions().size()) {
        throw new DRApiException("The number of feature rows must match the number of predictions");
      }

      // validate necessary parameters
      validateTimeSeriesPredictionReport();

      if (associationIdsPresent()) {
        ValidationUtils.validateAssociationIds(getAssociationIds(), numPredictions);
      }

      // requestParameters is non-null here because validateTimeSeriesPredictionReport has already
      // thrown on a null or empty map. With no predictions at all, this rewrite never runs and the
      // caller's map is kept as set.
      setRequestParameters(updateRequestParameters(requestParameters));
    }
  }

  /**
   * Keys are the snake_case names accepted from callers and values are the camelCase names written
   * out. The value set doubles as the list of camelCase names kept unchanged.
   */
  private static final Map<String, String> requestParametersMapping = new HashMap<String, String>(){{
    put("forecast_point", "forecastPoint");
    put("predictions_start_date", "predictionsStartDate");
    put("predictions_end_date", "predictionsEndDate");
    put("relax_kia_check", "relaxKnownInAdvanceFeaturesCheck");
    put("relax_seen_cross_series_check", "relaxSeenCrossSeriesCheck");
    put("relax_insufficient_history_check", "relaxInsufficientHistoryCheck");
  }};

  private Map<String, Object> updateRequestParameters(Map<String, Object> requestParameters) {
    Map<String, Object> updatedRequestParameters = new HashMap<>();
    Collection<String> camelCaseValues = requestParametersMapping.values();
    // Keys found in neither set are dropped. For {forecast_point=p,
    // relaxSeenCrossSeriesCheck=true, foo=1}, the result is {forecastPoint=p,
    // relaxSeenCrossSeriesCheck=true}.
    for (Map.Entry<String, Object> param: requestParameters.entrySet()) {
      String key = param.getKey();
      Object value = param.getValue();
      if (requestParametersMapping.containsKey(key)) {
        String newKey = requestParametersMapping.get(key);
        updatedRequestParameters.put(newKey, value);
      } else if (camelCaseValues.contains(key)) {
        updatedRequestParameters.put(key, value);
      }
    }
    return updatedRequestParameters;
  }

  private void validateTimeSeriesPredictionReport() throws DRCommonException {
    if (requestParameters == null || requestParameters.isEmpty()) {
      throw new DRApiException("'requestParameters' are required to report raw time series predictions");
    }

    int expectedCount = getPredictions().size();

    // Each per-row list is measured against the validated prediction count, so every kept row
    // lines up with exactly one prediction.
    ValidationUtils.validateParameter(forecastDistance, "forecast distance", expectedCount);
    ValidationUtils.validateParameter(rowIndex, "row index", expectedCount);
    ValidationUtils.validateParameter(partition, "partition", expectedCount);

    // optional parameter
    if (seriesId != null && !seriesId.isEmpty()) {
      ValidationUtils.validateParameter(seriesId, "series id", expectedCount);
    }
  }

  @Override
  public void removeNaNsIfAny() {
    // Without this check, a null index list would throw at the loop below, since the base class's
    // own early return does not end this method.
    if (nanPredictionIndexes == null || nanPredictionIndexes.size() == 0)
      return;
    super.removeNaNsIfAny();
    // Walks the indexes from the end. With ascending indexes [1, 3] over rows a, b, c, d, it
    // removes d then b and leaves a, c; removing index 1 first would shift the later rows left.
    for (int i = nanPredictionIndexes.size() - 1; i >= 0; i--) {
      int invalidIndex = nanPredictionIndexes.get(i);

      // invalidIndex is a primitive int, so List.remove(int) removes by position, not by value.
      // forecastDistance, partition and rowIndex must be set, or these calls throw
      // NullPointerException.
      forecastDistance.remove(invalidIndex);
      partition.remove(invalidIndex);
      rowIndex.remove(invalidIndex);
      if (seriesId != null && seriesId.size() > 0)
        seriesId.remove(invalidIndex);
    }
  }
}

package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks of reported data, shared by the predictions data classes.
 */
public class ValidationUtils {

  /**
   * Validated predictions in one shape: a Double per row (regression), or per row a list of
   * probabilities in the order of the class names (classification).
   */
  public static class ValidatedInput {
    private final List<Object> predictions;
    private final List<String> classNames;
    private final List<Integer> nanPredictionIndexes;

    ValidatedInput(List<Object> predictions, List<String> classNames, List<Integer> nanPredictionIndexes) {
      this.predictions = predictions;
      this.classNames = classNames;
      this.nanPredictionIndexes = nanPredictionIndexes;
    }

    public List<Object> getPredictions() {
      return predictions;
    }

    public List<String> getClassNames() {
      return classNames;
    }

    /**
     * Indexes, in ascending order, of the rows whose prediction is null or NaN.
     */
    public List<Integer> getNanPredictionIndexes() {
      return nanPredictionIndexes;
    }
  }

  /**
   * Accepts three shapes of predictions:
   * <ul>
   *   <li>a Number (or null) per row: regression, e.g. [1.5, 2.0];</li>
   *   <li>a Map of class name to probability per row, e.g. [{"yes": 0.8, "no": 0.2}]; without
   *   class names they are taken from the keys of the first row;</li>
   *   <li>a List of probabilities per row, e.g. [[0.8, 0.2]], with class names ["yes", "no"].</li>
   * </ul>
   * A row with a null or NaN value is listed as a NaN prediction and kept as NaN.
   *
   * @throws DRApiException for any other shape, mixed shapes, or rows that do not match the class
   * names
   */
  public static ValidatedInput validatePredictions(List<?> predictions, List<String> classNames)
      throws DRCommonException {
    // The first non-null row decides the shape. An empty or all-null list counts as regression,
    // with every null row NaN.
    Object first = null;
    for (Object prediction : predictions) {
      if (prediction != null) {
        first = prediction;
        break;
      }
    }

    List<Object> validated = new ArrayList<>(predictions.size());
    List<Integer> nanIndexes = new ArrayList<>();
    List<String> names = classNames;
    // Names taken from the first row follow its key iteration order; every row's probabilities are
    // laid out in that order.
    if (first instanceof Map) {
      if (names == null || names.isEmpty()) {
        names = new ArrayList<>();
        for (Object key : ((Map<?, ?>) first).keySet()) {
          names.add(String.valueOf(key));
        }
      }
    } else if (first instanceof List) {
      // List rows carry no names, so the positions have no meaning without explicit class names.
      if (names == null || names.isEmpty()) {
        throw new DRApiException("Class names are required for predictions given as lists of probabilities");
      }
    } else if (first != null && !(first instanceof Number)) {
      // Only the first row is type-checked here; later rows are checked per shape in the loop
      // below.
      throw new DRApiException("Unsupported prediction type: " + first.getClass().getName());
    }

    for (int i = 0; i < predictions.size(); i++) {
      Object prediction = predictions.get(i);
      Object row;
      if (first == null || first instanceof Number) {
        // Rows of other shapes mixed in after a number fail here.
        if (prediction != null && !(prediction instanceof Number)) {
          throw new DRApiException("Prediction " + i + " is not a number: " + prediction);
        }
        row = toDouble(prediction);
      } else if (first instanceof Map) {
        // A null row after the first map row fails in mapRow, unlike a null regression row.
        row = mapRow(prediction, names, i);
      } else {
        row = listRow(prediction, names, i);
      }
      // A classification row counts as NaN if any of its probabilities is null or NaN; the row is
      // kept, not dropped.
      if (isNaN(row)) {
        nanIndexes.add(i);
      }
      validated.add(row);
    }
    return new ValidatedInput(validated, names, nanIndexes);
  }

  private static List<Double> mapRow(Object prediction, List<String> names, int index) throws DRApiException {
    // The size is checked first, so a row with an extra key fails even if every class is present.
    if (!(prediction instanceof Map) || ((Map<?, ?>) prediction).size() != names.size()) {
      throw new DRApiException("Prediction " + index + " does not hold one probability per class " + names);
    }
    Map<?, ?> probabilities = (Map<?, ?>) prediction;
    List<Double> row = new ArrayList<>(names.size());
    for (String name : names) {
      if (!probabilities.containsKey(name)) {
        throw new DRApiException("Prediction " + index + " has no probability for class '" + name + "'");
      }
      row.add(probability(probabilities.get(name), index));
    }
    return row;
  }

  private static List<Double> listRow(Object prediction, List<String> names, int index) throws DRApiException {
    // Positions are taken in the order of the class names; only the count is checked.
    if (!(prediction instanceof List) || ((List<?>) prediction).size() != names.size()) {
      throw new DRApiException("Prediction " + index + " does not hold one probability per class " + names);
    }
    List<Double> row = new ArrayList<>(names.size());
    for (Object value : (List<?>) prediction) {
      row.add(probability(value, index));
    }
    return row;
  }

  private static Double probability(Object value, int index) throws DRApiException {
    if (value != null && !(value instanceof Number)) {
      throw new DRApiException("Prediction " + index + " has a probability that is not a number: " + value);
    }
    return toDouble(value);
  }

  private static Double toDouble(Object value) {
    // Null becomes NaN; any Number type is widened to double.
    return value == null ? Double.NaN : ((Number) value).doubleValue();
  }

  private static boolean isNaN(Object row) {
    if (row instanceof List) {
      for (Object value : (List<?>) row) {
        // The cast holds because mapRow and listRow build rows of Doubles only.
        if (((Double) value).isNaN()) {
          return true;
        }
      }
      return false;
    }
    return ((Double) row).isNaN();
  }

  /**
   * @throws DRApiException unless there is one association id per prediction
   */
  public static void validateAssociationIds(List<String> associationIds, int numPredictions)
      throws DRCommonException {
    if (associationIds.size() != numPredictions) {
      throw new DRApiException("Number of association ids (" + associationIds.size()
                                 + ") differs from number of predictions (" + numPredictions + ")");
    }
  }

  /**
   * @throws DRApiException unless the values are given and there are expectedCount of them
   */
  public static void validateParameter(List<?> values, String name, int expectedCount) throws DRCommonException {
    // Null counts as a mismatch, even when expectedCount is 0.
    if (values == null || values.size() != expectedCount) {
      throw new DRApiException("Expected " + expectedCount + " values of " + name + ", got "
                                 + (values == null ? "none" : values.size()));
    }
  }
}

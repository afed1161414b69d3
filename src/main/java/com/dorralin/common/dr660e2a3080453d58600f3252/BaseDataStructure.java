/*
 * Holds one data row: numeric features in d, string features in s, plus per-row modelling fields
 * such as offset, exposure, weight and target, and time-series fields such as series id, timestamp
 * and history. Named access through get and set needs metaInfo. Its doubleFeatureNames and
 * stringFeatureNames are matched by index against d and s, and lookup then falls back to the
 * exposure, target, series id and weight names. The copy constructor builds an empty row of the
 * same shape, copy fills values from another row, and clear resets a row so it can be reused.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataConversion;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDataStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    // public members should be considered private
    public boolean uses_single_precision = false;
    /**
     * Numeric features, dense or sparse. Named access assumes metaInfo.doubleFeatureNames has at
     * least d.size() entries.
     */
    public DoubleArray d = null;
    /**
     * String features; entry i is named by metaInfo.stringFeatureNames[i], and an empty string
     * marks a missing value after set.
     */
    public String[] s = null;

    public double offset = 0.0;
    public double exposure = 1.0;
    public double predictions_to_boost = 0.0;
    public boolean is_historical_predictions = false;
    public String forecast_point = null;
    public String start = null;
    public String end = null;
    public double forecast_distance = 0.0;

    /**
     * Starts at Long.MIN_VALUE here, but the copy constructor and clear set it to 0 instead.
     */
    public long timestamp = Long.MIN_VALUE;
    public long history_end_timestamp = 0;
    public Map<String, Double> naive_prediction = null;

    /**
     * -1 is the default; copy carries it over, and clear leaves it unchanged.
     */
    public int baseline_index = -1;

    // Optional output column for transformers that need to output 0 or more columns
    public Object target = null;

    // Optional fields for time-series problems
    public String seriesId = null;
    /**
     * copy shares this list by reference rather than duplicating it.
     */
    public List<BaseDataStructure> history;

    // Additional overridden feature values.
    public Map<String, Object> overrideValues;

    // Feature names used to access the data by name.
    public DataStructureMetaInfo metaInfo = null;

    public double weight = 1.0;
    /**
     * Neither the copy constructor, copy nor clear touches scale, so it stays NaN unless it is set
     * directly.
     */
    public double scale = Double.NaN;

    public BaseDataStructure() {}

    /**
     * Get the value from structure by feature name. Only works if metaInfo is set.
     * @param featureName name to search for.
     * @return The value. If feature is not found an IllegalArgumentException is thrown.
     */
    public Object get(String featureName) {
        // Every named lookup depends on the feature name arrays in metaInfo, so there is no
        // fallback without it.
        if (this.metaInfo == null) {
            throw new UnsupportedOperationException("Structure doesn't contain descriptor so data could be accessed only by name.");
        }

        // Numeric features are searched before string features, so a name present in both lists
        // returns the boxed Double.
        for (int i = 0; i < d.size(); ++i) {
            if (this.metaInfo.doubleFeatureNames[i].equals(featureName)) {
                return d.get(i);
            }
        }

        for (int i = 0; i < s.length; ++i) {
            if (this.metaInfo.stringFeatureNames[i].equals(featureName)) {
               return s[i];
            }
        }

        // The special fields are checked only after both feature lists miss, in the order
        // exposure, target, series id, weight.
        if (featureName.equals(this.metaInfo.exposureName)) {
            return this.exposure;
        }

        if (featureName.equals(this.metaInfo.targetName)) {
            return this.target;
        }

        if (featureName.equals(this.metaInfo.seriesIdName)) {
            return this.seriesId;
        }

        if (featureName.equals(this.metaInfo.weightName)) {
            return this.weight;
        }

        // An unknown name throws instead of returning null. A null result therefore means a stored
        // null target or series id.
        throw new IllegalArgumentException("Feature " + featureName + " not found");
    }

    /**
     * Set the value in data structure by feature name. Works only if metadata set.
     * @param featureName Feature name to look for.
     * @param value Value to set.
     * @return Return true if successfully set.
     */
    public boolean set(String featureName, Object value) {
        if (this.metaInfo == null) {
            throw new UnsupportedOperationException("Structure doesn't contain descriptor so data could be accessed only by name.");
        }

        // A Double is stored as is and null becomes NaN. Any other value is converted to its
        // string form and passed through convertNonstandardNa, so an Integer 5 goes in as "5".
        for (int i = 0; i < d.size(); ++i) {
            if (this.metaInfo.doubleFeatureNames[i].equals(featureName)) {
                if (value instanceof Double) {
                    d.set(i, (Double) value);
                } else if (value == null) {
                    d.set(i, Double.NaN);
                }
                else {
                    d.set(i, DataConversion.convertNonstandardNa(value + ""));
                }
                return true;
            }
        }

        for (int i = 0; i < s.length; ++i) {
            if (this.metaInfo.stringFeatureNames[i].equals(featureName)) {
                if (value instanceof String) {
                    // Both "NaN" and null are stored as the empty string. Other objects use their
                    // string form, so Double 2.0 becomes "2.0".
                    if ("NaN".equals(value)) {
                        value = "";
                    }
                    s[i] = (String) value;
                } else if (value == null) {
                   s[i] = "";
                }
                else {
                    s[i] = value + "";
                }
                return true;
            }
        }

        // The exposure, series id and weight branches cast directly. A value of the wrong type
        // throws ClassCastException, and null throws NullPointerException when it is unboxed into
        // exposure or weight.
        if (featureName.equals(this.metaInfo.exposureName)) {
            this.exposure = (Double) value;
            return true;
        }

        if (featureName.equals(this.metaInfo.targetName)) {
            this.target = value;
            return true;
        }

        if (featureName.equals(this.metaInfo.seriesIdName)) {
            this.seriesId = (String) value;
            return true;
        }

        if (featureName.equals(this.metaInfo.weightName)) {
            this.weight = (Double) value;
            return true;
        }

        // Unlike get, an unknown name here returns false instead of throwing.
        return false;
    }

    // Creates an empty structure with the same shape as the given one
    public BaseDataStructure(BaseDataStructure other) {
        // d gets the same rows, columns and sparse or dense kind but no values, and s is a fresh
        // array of nulls. metaInfo, overrideValues and scale keep their field defaults.
        uses_single_precision = other.uses_single_precision;
        if (other.d != null) {
            if (other.d instanceof SparseDoubleArray) {
                d = new SparseDoubleArray(other.d.numRows(), other.d.numCols());
            } else {
                d = new DenseDoubleArray(other.d.numRows(), other.d.numCols());
            }
        }
        if (other.s != null) {
            s = new String[other.s.length];
        }

        offset = 0.0;
        exposure = 1.0;
        predictions_to_boost = 0.0;
        forecast_distance = 0.0;

        timestamp = 0;

        baseline_index = -1;
        target = null;
        seriesId = null;
        history = null;
        naive_prediction = null;

        forecast_point = null;
        is_historical_predictions = false;
        start = null;
        end = null;

        weight = 1.0;
    }

    /**
     * Fields that are null in x leave this row's current d, s, history and naive_prediction in
     * place. metaInfo, overrideValues and scale are not taken from x.
     */
    public void copy(BaseDataStructure x) {
        uses_single_precision = x.uses_single_precision;

        offset = x.offset;
        exposure = x.exposure;
        predictions_to_boost = x.predictions_to_boost;
        forecast_distance = x.forecast_distance;

        target = x.target;
        timestamp = x.timestamp;

        baseline_index = x.baseline_index;
        seriesId = x.seriesId;
        is_historical_predictions = x.is_historical_predictions;

        forecast_point = x.forecast_point;
        start = x.start;
        end = x.end;

        weight = x.weight;

        if (x.naive_prediction != null) {
            // The naive_prediction map is duplicated, so later puts on either row do not affect
            // the other.
            naive_prediction = new HashMap<>(x.naive_prediction);
        }

        if (x.history != null) {
            // Both rows now hold the same history list, so clear on either row empties it for
            // both.
            history = x.history;
        }

        if (x.d != null) {
            // d is replaced by x.d.copy(). s is rebuilt as a new array holding the same string
            // references.
            d = x.d.copy();
        }

        if (x.s != null) {
            s = new String[x.s.length];
            System.arraycopy(x.s, 0, s, 0, x.s.length);
        }
    }

    public void clear() {
        if (d != null) {
            // Sparse arrays are replaced instead of being zeroed out
            if (d.isSparse()) {
                d = new SparseDoubleArray(d.numRows(), d.numCols());
            } else {
                d.zero();
            }
        }

        if (s != null) {
            s = new String[s.length];
        }

        // Primitives reset to defaults
        offset = 0.0;
        // is_historical_predictions, baseline_index and uses_single_precision are not reset here.
        exposure = 1.0;
        predictions_to_boost = 0.0;

        forecast_point = null;
        start = null;
        end = null;
        forecast_distance = 0.0;

        timestamp = 0;
        // An existing map is replaced by an empty one, but a null map stays null.
        if (naive_prediction != null) {
            naive_prediction = new HashMap<>();
        }

        target = null;

        seriesId = null;
        if (history != null) {
            // The list is emptied in place, which also empties it for any row that copy linked to
            // the same list.
            history.clear();
        }

        weight = 1.0;
    }

    @Override
    public String toString() {
        StringBuilder dataInfo = new StringBuilder();
        // The ", d=" label is written even when d is null, leaving an empty value after it.
        dataInfo.append(", d=");
        if (d != null) {
            dataInfo.append(d.toString());
        }

        return "BaseDataStructure{"
                + "uses_single_precision=" + uses_single_precision
                + dataInfo
                + ", s='" + (s != null ? String.join("', '", s) : s) + '\''
                + ", offset=" + offset
                + ", exposure=" + exposure
                + ", predictions_to_boost=" + predictions_to_boost
                + ", is_historical_predictions=" + is_historical_predictions
                + ", forecast_point='" + forecast_point + '\''
                + ", start='" + start + '\''
                + ", end='" + end + '\''
                + ", forecast_distance=" + forecast_distance
                + ", timestamp=" + timestamp
                + ", naive_prediction=" + naive_prediction
                + ", target=" + target
                + ", seriesId='" + seriesId + '\''
                + ", weight='" + weight + '\''
                + ", history=" + history
                + '}';
    }

    /**
     * Joins the series id and timestamp with an underscore, so "A" and 100 give "A_100", and a
     * null series id gives "null_100".
     */
    public String id() {
        return seriesId + "_" + timestamp;
    }
}

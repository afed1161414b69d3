/*
 * Wraps one time-series operation read by Gson: a class name, an output variable type, a name and
 * a free-form arguments map. Values in the map keep their raw JSON form, so numbers usually arrive
 * as Double and arrays as ArrayList. Each getter casts, converts and supplies defaults for the key
 * it reads, using key names from Constants. Several getters return null when their key is absent.
 */
package com.dorralin.fear.v1_4_26.params;

import com.dorralin.common.v1_4_26.time.DRTimeUnit;
import com.dorralin.fear.v1_4_26.rolling.Execution;
import com.dorralin.fear.v1_4_26.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.v1_4_26.tuples.Tuples;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operation represents ts-operation which should be executed on the time-series data.
 *
 */
public class Task implements Serializable {
    @SerializedName(value = "classname")
    String className;
    Map<String, Object> arguments;
    @SerializedName(value = "output_vartype")
    String outputVartype;
    String name;

    public char getOutputVartype() {
        // Only the first character is returned, so "NUM" gives 'N'.
        return outputVartype.charAt(0);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public int getWindowSize() {
        // The window arrives as a Double and is truncated, so 7.0 gives 7.
        return ((Double) arguments.get(Constants.WINDOW)).intValue();
    }

    public boolean useLogTransform() {
        // Defaults to false when the key is absent.
        return (boolean) arguments.getOrDefault(Constants.LOG_TRANSFORM, false);
    }

    public String getFeatureName() {
        // Removes every " (actual)" occurrence, so "sales (actual)" becomes "sales".
        return name.replace(" (actual)", "");
    }

    public String getClassName() {
        return className;
    }

    public Execution getAggregation() {
        // The aggregation name is uppercased before lookup, so "mean" and "MEAN" match alike.
        return Execution.getEnum(((String) arguments.get(Constants.AGGREGATION)).toUpperCase());
    }

    public String getGroupByColumn() {
        return getString(Constants.GROUP_BY_COLUMN, "");
    }

    public CategoricalStatsExecutionParams.MostFrequentScheme getMostFrequentScheme() {
        // Falls back to "NONE" when the key is absent. The uppercased text must name a
        // MostFrequentScheme constant.
        return CategoricalStatsExecutionParams.MostFrequentScheme.valueOf(getString(Constants.MOST_FREQUENT_SCHEME,
            "NONE").toUpperCase());
    }

    public Execution getMethod() {
        return Execution.getEnum(getString(Constants.METHOD, null).toUpperCase());
    }

    public boolean getFirstSeasonalReplacement(boolean defaultValue) {
        // The caller supplies the value used when the key is absent.
        return (boolean) arguments.getOrDefault(Constants.FIRST_SEASONAL_REPLACEMENT, defaultValue);
    }

    public Double getTolerance() {
        return (Double) arguments.get(Constants.TOLERANCE);
    }

    public String getMatchingSeason() {
        // Returns an empty string when the key is absent.
        return (String) arguments.getOrDefault(Constants.MATCHING_SEASON, "");
    }

    public boolean excludeUncommonEvents() {
        return (boolean) arguments.getOrDefault(Constants.EXCLUDE_UNCOMMON_EVENTS, false);
    }

    public List<Double> getHourOfWeekWeights() {
        // Each element is a list whose second item is a weight. Only the weights are kept, in
        // order, so [[x, 0.5], [y, 1.2]] gives [0.5, 1.2]. Absent, null or empty input gives null.
        if (!arguments.containsKey(Constants.HOUR_OF_WEEK_WEIGHTS)) {
            return null;
        }
        ArrayList<Object> weights = (ArrayList) arguments.get(Constants.HOUR_OF_WEEK_WEIGHTS);
        if (weights == null || weights.isEmpty()) {
            return null;
        }

        List<Double> result = new ArrayList<>(weights.size());
        for (Object element : weights) {
            Double value = (Double) ((ArrayList) element).get(1);
            result.add(value);
        }
        return result;
    }

    public int getK() {
        return getInt(Constants.K);
    }

    public Tuples.TimeDelta getPeriod() {
        // The literal "period" equals Constants.PERIOD. The value is a pair of count and unit
        // name, so [2.0, name] gives a count of 2.
        if (!arguments.containsKey("period")) {
            return null;
        }
        ArrayList<Object> period = (ArrayList) arguments.get(Constants.PERIOD);
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public String getComparedLabel() {
        return getString(Constants.COMPARED_LABEL, null);
    }

    private Integer getInt(String name) {
        Object value = arguments.get(name);
        return objectToInt(value);
    }

    /**
     * Truncates a Double, passes an Integer through and maps null to null.
     */
    private Integer objectToInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        return (Integer) value;
    }

    public Set<Double> getInflatedValues() {
        // Collecting into a set drops repeats, so [0.0, 0.0, 1.0] gives {0.0, 1.0}.
        ArrayList<Object> values = (ArrayList) arguments.get(Constants.INFLATED_VALUES);
        Set<Double> result = new HashSet<>();
        for (Object value : values) {
            result.add((Double) value);
        }
        return result;
    }

    /**
     * Returns the default when the key is absent or holds null. Non-string values are rendered
     * with toString, so a JSON number 3 read as a Double comes back as "3.0".
     */
    private String getString(String name, String value) {
        if (arguments.get(name) == null) {
            return value;
        } else if (arguments.get(name) instanceof String) {
            return (String) arguments.get(name);
        } else {
            return (arguments.get(name)).toString();
        }
    }

    private Boolean getBoolean(String name, Boolean value) {
        return (boolean) arguments.getOrDefault(name, value);
    }

    public String removeSpecialEvents() {
        // Defaults to "always", and the result is uppercased, giving "ALWAYS" in that case.
        return getString(Constants.REMOVE_SPECIAL_EVENTS, "always").toUpperCase();
    }

    public boolean handleEndOfMonth() {
        return getBoolean(Constants.HANDLE_END_OF_MONTH, false);
    }

    public boolean removeUncommonEvents() {
        return getBoolean(Constants.REMOVE_UNCOMMON_EVENTS, false);
    }

    public boolean extractFlags() {
        return getBoolean(Constants.EXTRACT_FLAGS, false);
    }

    public Tuples.TimeDelta getShortPeriod() {
        // Uses the same pair format as getPeriod. Returns null when the key is absent or holds
        // null.
        ArrayList<Object> period = (ArrayList) arguments.get(Constants.SHORT_PERIOD);
        if (period == null) {
            return null;
        }
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public Tuples.TimeDelta getLongPeriod() {
        ArrayList<Object> period = (ArrayList) arguments.get(Constants.LONG_PERIOD);
        if (period == null) {
            return null;
        }
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public DRTimeUnit getTimeUnit() {
        // Unlike the method and aggregation names, the unit name is not uppercased, so it must
        // match a DRTimeUnit constant exactly.
        return DRTimeUnit.valueOf(getString(Constants.TIME_UNIT, null));
    }

    public String getCycle() {
        return getString(Constants.CYCLE, null);
    }

    public int getNumberOfDays() {
        // Reads the uppercase key "N" and truncates a Double value.
        return getInt(Constants.N);
    }
}

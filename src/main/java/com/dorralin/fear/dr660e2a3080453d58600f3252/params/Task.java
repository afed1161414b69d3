/*
 * Holds one transformation's settings, with field names mapped through Gson's SerializedName: a
 * class name, an output type, a feature name and a free-form argument map. Values in the map come
 * in as Gson's generic types, so numbers arrive as Double and arrays as ArrayList. Each getter
 * looks up one Constants key and converts it to a primitive, to an enum through valueOf, or to a
 * Tuples.TimeDelta built from a two-element list. The private helpers getString, getInt,
 * objectToInt and getBoolean hold the shared conversion and default rules.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Task {

    Map<String, Object> arguments;

    @SerializedName("classname")
    String className;
    @SerializedName("output_vartype")
    String outputVartype;
    String name;

    public char getOutputVartype() {
        // Only the first character is used; an empty output_vartype throws
        // StringIndexOutOfBoundsException.
        return outputVartype.charAt(0);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public int getWindowSize() {
        // The window value must be present and stored as a Double, as Gson yields for JSON
        // numbers; 5.0 becomes 5.
        return ((Double) arguments.get(Constants.WINDOW)).intValue();
    }

    public boolean useLogTransform() {
        return (boolean) arguments.getOrDefault(Constants.LOG_TRANSFORM, false);
    }

    public String getFeatureName() {
        // Drops every " (actual)" occurrence, so "sales (actual)" becomes "sales".
        return name.replace(" (actual)", "");
    }

    public String getClassName() {
        return className;
    }

    public Execution getAggregation() {
        // Upper-cases the text before valueOf, so "mean" maps to MEAN; an unknown name throws
        // IllegalArgumentException.
        return Execution.valueOf(((String) arguments.get(Constants.AGGREGATION)).toUpperCase());
    }


    public String getGroupByColumn() {
        return getString(Constants.GROUP_BY_COLUMN, "");
    }

    public CategoricalStatsExecutionParams.MostFrequentScheme getMostFrequentScheme() {
        // A missing scheme falls back to NONE, and upper-casing makes the match case-insensitive.
        return CategoricalStatsExecutionParams.MostFrequentScheme.valueOf(
                getString(Constants.MOST_FREQUENT_SCHEME, "NONE").toUpperCase());
    }

    public Execution getMethod() {
        // The method key must be present, because the null default fails at toUpperCase.
        return Execution.valueOf(getString(Constants.METHOD, null).toUpperCase());
    }

    public boolean getFirstSeasonalReplacement(final boolean defaultValue) {
        return (boolean) arguments.getOrDefault(Constants.FIRST_SEASONAL_REPLACEMENT, defaultValue);
    }

    public Double getTolerance() {
        return (Double) arguments.get(Constants.TOLERANCE);
    }



    public String getMatchingSeason() {
        return (String) arguments.getOrDefault(Constants.MATCHING_SEASON, "");
    }

    public boolean excludeUncommonEvents() {
        return (boolean) arguments.getOrDefault(Constants.EXCLUDE_UNCOMMON_EVENTS, false);
    }

    public List<Double> getHourOfWeekWeights() {
        // Returns null for an absent key, a null value or an empty list, so callers must treat
        // null as no weights.
        if (!arguments.containsKey(Constants.HOUR_OF_WEEK_WEIGHTS)) return null;

        ArrayList<Object> weights = (ArrayList<Object>) arguments.get(Constants.HOUR_OF_WEEK_WEIGHTS);
        if (null == weights || weights.isEmpty()) return null;

        // each entry is a pair whose second element is the weight
        List<Double> result = new ArrayList<>(weights.size());
        for (Object entry : weights) {
            ArrayList<Object> pair = (ArrayList<Object>) entry;
            // The first element of each pair is ignored; [[0.0, 1.5], [1.0, 2.0]] yields [1.5,
            // 2.0].
            Double weight = (Double) pair.get(1);
            result.add(weight);
        }
        return result;
    }

    public int getK() {
        // The key must be present, because getInt gives null for a missing key and unboxing that
        // to int fails.
        return this.getInt(Constants.K);
    }

    public Tuples.TimeDelta getPeriod() {
        if (!arguments.containsKey("period")) return null;
        // Expects a list of [quantity, unit name]. A quantity of 7.0 becomes 7, and the unit name
        // must match a DRTimeUnit constant exactly, since it is not upper-cased.
        ArrayList<Object> period = (ArrayList<Object>) arguments.get(Constants.PERIOD);
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public String getComparedLabel() {
        return getString(Constants.COMPARED_LABEL, null);
    }

    private Integer getInt(final String name) {
        Object value = arguments.get(name);
        return objectToInt(value);
    }

    /**
     * Accepts only null, Double or Integer. A Double is truncated, so 7.9 becomes 7, and any other
     * type fails the Integer cast.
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
        // The key must be present. Duplicates collapse in the set, so [0.0, 0.0, 1.0] gives {0.0,
        // 1.0}.
        ArrayList<Object> values = (ArrayList<Object>) arguments.get(Constants.INFLATED_VALUES);
        Set<Double> result = new HashSet<>();
        for (Object value: values) {
            result.add((Double) value);
        }
        return result;
    }

    /**
     * A null or absent value yields the given default. Other values are converted with toString,
     * so a Double 3.0 comes back as "3.0".
     */
    private String getString(final String name, final String value) {
        if (arguments.get(name) == null) {
            return value;
        } else if (arguments.get(name) instanceof String) {
            return (String) arguments.get(name);
        } else {
            return arguments.get(name).toString();
        }
    }

    private Boolean getBoolean(final String name, final Boolean value) {
        // getOrDefault applies the default only when the key is absent.
        return (Boolean) arguments.getOrDefault(name, value);
    }

    public String removeSpecialEvents() {
        // Returns the setting upper-cased, or "ALWAYS" when it is unset.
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
        // An absent short period returns null instead of failing. Otherwise it uses the same
        // [quantity, unit name] format as getPeriod.
        ArrayList<Object> period = (ArrayList<Object>) arguments.get(Constants.SHORT_PERIOD);
        if (period == null) return null;
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public Tuples.TimeDelta getLongPeriod() {
        // Same format and null rule as getShortPeriod.
        ArrayList<Object> period = (ArrayList<Object>) arguments.get(Constants.LONG_PERIOD);
        if (period == null) return null;
        return new Tuples.TimeDelta(objectToInt(period.get(0)), DRTimeUnit.valueOf((String) period.get(1)));
    }

    public DRTimeUnit getTimeUnit() {
        // The unit name must be present and spelled exactly as the constant, because no
        // upper-casing or default is applied.
        return DRTimeUnit.valueOf(getString(Constants.TIME_UNIT, null));
    }

    public String getCycle() {
        return getString(Constants.CYCLE, null);
    }

    public int getNumberOfDays() {
        return getInt(Constants.N);
    }
}

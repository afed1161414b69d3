/*
 * Holds series and calendar settings that Gson maps from snake_case keys, and turns some raw JSON
 * shapes into typed objects on demand. timeStep arrives as a two-element array of count and unit
 * name and becomes a TimeDelta. commonEvents arrives as integer triples per key and becomes
 * CommonEvent lists. The calendar and the time step's unit together build CalendarEvents.
 */
package com.dorralin.fear.v1_4_26.params;

import com.dorralin.common.v1_4_26.time.CommonEvent;
import com.dorralin.common.v1_4_26.time.DRTimeUnit;
import com.dorralin.fear.v1_4_26.CalendarEvents;
import com.dorralin.fear.v1_4_26.tuples.Tuples;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata object contains series and calendar definitions.
 *
 */
@SuppressWarnings("checkstyle:MemberName")
public class MetaData implements Serializable {
    @SerializedName(value = "fdw_window")
    public int[] fdwWindow;
    public MetaDataInfo metadata;
    @SerializedName(value = "cross_sectional_dimension")
    public String crossSectionalDimension;
    @SerializedName(value = "rare_event_cutoff")
    public Double rareEventCutoff;
    @SerializedName(value = "effective_fdw_window")
    public int[] effectiveFdwWindow;
    @SerializedName(value = "forecast_distances")
    public int[] forecastDistances;
    @SerializedName(value = "time_unit")
    public DRTimeUnit timeUnit;
    public Calendar calendar;
    @SerializedName(value = "time_step")
    public Object[] timeStep;
    @SerializedName(value = "cross_series_columns")
    public String[] crossSeriesColumns;
    @SerializedName(value = "common_events")
    public Map<String, int[][]> commonEvents;

    public int[] getFdwWindow() {
        return fdwWindow;
    }

    public int[] getEffectiveFdwWindow() {
        return effectiveFdwWindow;
    }

    public int[] getForecastDistances() {
        return forecastDistances;
    }

    public DRTimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * False when the column list is absent or empty.
     */
    public boolean isCrossSeries() {
        return crossSeriesColumns != null && crossSeriesColumns.length > 0;
    }

    public boolean isSeriesIdNumeric() {
        // True only when the universe type recorded for the cross-sectional column is exactly "N".
        // A missing entry gives false.
        return "N".equals(metadata.universeVarTypes.get(crossSectionalDimension));
    }

    public Tuples.TimeDelta getTimeStep() {
        // The count arrives as a Double, such as 7.0, and is truncated. The unit name must match a
        // DRTimeUnit constant exactly.
        return new Tuples.TimeDelta(((Double) timeStep[0]).intValue(), DRTimeUnit.valueOf((String) timeStep[1]));
    }

    /**
     * Builds new lists on each call. Only the first three numbers of each array are used.
     */
    public Map<String, List<CommonEvent>> getCommonEvents() {
        Map<String, List<CommonEvent>> result = new HashMap<>();
        for (String key : commonEvents.keySet()) {
            List<CommonEvent> events = new ArrayList<>();
            for (int[] event : commonEvents.get(key)) {
                events.add(new CommonEvent(event[0], event[1], event[2]));
            }
            result.put(key, events);
        }
        return result;
    }

    public CalendarEvents getEvents() {
        // Takes the unit from timeStep, not from the separate timeUnit field.
        return CalendarEvents.initializeFromParams(calendar, getTimeStep().getTimeUnit(), isSeriesIdNumeric());
    }

    public double getRareEventCutoff() {
        return rareEventCutoff;
    }

    public static class MetaDataInfo implements Serializable {
        /**
         * Package-private; Gson fills it through the annotation, and isSeriesIdNumeric reads it.
         */
        @SerializedName(value = "universe_var_types")
        Map<String, String> universeVarTypes;
    }


}

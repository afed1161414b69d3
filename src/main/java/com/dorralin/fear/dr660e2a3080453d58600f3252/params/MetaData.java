/*
 * Holds time-series pipeline metadata read through Gson field names and turns raw fields into
 * typed values on demand. These values include the time step, common events, calendar events and
 * the rare-event cutoff.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaData {

    @SerializedName("fdw_window")
    int[] fdwWindow;

    /**
     * Maps each universe column to its variable type code.
     */
    public static class MetaDataInfo {
        @SerializedName("universe_var_types")
        Map<String, String> universeVarTypes;
    }

    MetaDataInfo metadata;

    @SerializedName("cross_sectional_dimension")
    String crossSectionalDimension;

    @SerializedName("rare_event_cutoff")
    Double rareEventCutoff;

    @SerializedName("effective_fdw_window")
    int[] effectiveFdwWindow;

    @SerializedName("forecast_distances")
    int[] forecastDistances;

    @SerializedName("time_unit")
    DRTimeUnit timeUnit;

    Calendar calendar;

    @SerializedName("time_step")
    Object[] timeStep;

    @SerializedName("cross_series_columns")
    String[] crossSeriesColumns;

    @SerializedName("common_events")
    Map<String, int[][]> commonEvents;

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

    public boolean isCrossSeries() {
        // Both a null array and an empty array mean the data is not cross-series.
        return crossSeriesColumns != null && crossSeriesColumns.length > 0;
    }

    public boolean isSeriesIdNumeric() {
        // numeric series id columns are typed as "N"
        return "N".equals(metadata.universeVarTypes.get(crossSectionalDimension));
    }

    /**
     * The first element is a count stored as a Double. The second is a DRTimeUnit constant name.
     * For example, [1.0, "DAY"] gives a step of one DAY.
     */
    public Tuples.TimeDelta getTimeStep() {
        return new Tuples.TimeDelta(((Double) timeStep[0]).intValue(), DRTimeUnit.valueOf((String) timeStep[1]));
    }

    /**
     * Each int triple becomes a CommonEvent, and a new map and new lists are built on every call.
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
        // The unit comes from the time step, not the timeUnit field.
        return CalendarEvents.initializeFromParams(calendar, getTimeStep().getTimeUnit(), isSeriesIdNumeric());
    }

    public double getRareEventCutoff() {
        // Unboxes the stored Double cutoff.
        return rareEventCutoff;
    }
}

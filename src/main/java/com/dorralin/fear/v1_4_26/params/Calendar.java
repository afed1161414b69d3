/*
 * Holds holiday and event parameters that Gson reads from snake_case keys, with event dates and
 * three string arrays stored as separate arrays. getDatetimeFormat converts the stored
 * Python-style date format to a Java one through TimeUtils. size counts events by eventDates
 * alone.
 */
package com.dorralin.fear.v1_4_26.params;

import com.dorralin.common.v1_4_26.time.TimeUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Calendar object contducts holiday events parameters.
 *
 */
public class Calendar implements Serializable {
    @SerializedName(value = "datetime_format")
    public String datetimeFormat;
    @SerializedName(value = "event_dates")
    public long[] eventDates;
    @SerializedName(value = "event_types")
    public String[] eventTypes;
    @SerializedName(value = "event_csd")
    public String[] eventCsd;
    @SerializedName(value = "event_durations")
    public String[] eventDurations;

    public String getDatetimeFormat() {
        return TimeUtils.pythonFormatToJava(datetimeFormat);
    }

    public int size() {
        return eventDates.length;
    }
}

/*
 * Holds calendar event data read through Gson field names: a datetime format, event dates, and the
 * type, cross-sectional and duration text for each event.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.google.gson.annotations.SerializedName;

public class Calendar {

    @SerializedName("datetime_format")
    public String datetimeFormat;

    @SerializedName("event_dates")
    public long[] eventDates;

    @SerializedName("event_types")
    public String[] eventTypes;

    @SerializedName("event_csd")
    public String[] eventCsd;

    @SerializedName("event_durations")
    public String[] eventDurations;

    /**
     * Converts the stored format with TimeUtils.pythonFormatToJava on each call. The raw field is
     * left unchanged.
     */
    public String getDatetimeFormat() {
        return TimeUtils.pythonFormatToJava(datetimeFormat);
    }

    /**
     * The count comes from eventDates alone.
     */
    public int size() {
        return eventDates.length;
    }

}

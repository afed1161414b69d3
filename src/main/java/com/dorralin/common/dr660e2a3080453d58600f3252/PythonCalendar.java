package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hands out calendars configured to match Python week and date rules, cached one per time zone.
 */
public class PythonCalendar extends GregorianCalendar {

    /**
     * Plain HashMap guarded by the class lock; callers clone the cached Calendar before they set
     * fields on it.
     */
    private static final Map<TimeZone, Calendar> pythonCalendars = new HashMap<>();

    public static synchronized Calendar getInstance(final TimeZone tz) {
        Calendar cal = pythonCalendars.get(tz);
        if (cal == null) {
            cal = Calendar.getInstance(tz, Locale.US);
            // A first week must be a full seven days, so days before the first Sunday fall in week
            // 0.
            cal.setMinimalDaysInFirstWeek(7);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            ((GregorianCalendar) cal).setGregorianChange(new Date(Long.MIN_VALUE));
            // clear
            cal.clear();
            pythonCalendars.put(tz, cal);
        }
        return cal;
    }
}

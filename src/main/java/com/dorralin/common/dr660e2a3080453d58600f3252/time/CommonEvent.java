/*
 * Serializable value of a day of week, hour of day and minute of hour, compared and hashed on all
 * three fields.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.time;

import java.io.Serializable;

public class CommonEvent implements Serializable {
    private int dayOfWeek;
    private int hourOfDay;
    private int minuteOfHour;

    public CommonEvent(int dayOfWeek, int hourOfDay, int minuteOfHour) {
        this.dayOfWeek = dayOfWeek;
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minuteOfHour;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    /**
     * Equal only to an object of exactly this class with the same three fields, so a subclass
     * instance never matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommonEvent that = (CommonEvent) o;

        if (dayOfWeek != that.dayOfWeek) return false;
        if (hourOfDay != that.hourOfDay) return false;
        return minuteOfHour == that.minuteOfHour;

    }

    /**
     * Combines the fields with multiplier 31; day 1, hour 2, minute 3 gives (1*31+2)*31+3 = 1026.
     */
    @Override
    public int hashCode() {
        int result = dayOfWeek;
        result = 31 * result + hourOfDay;
        result = 31 * result + minuteOfHour;
        return result;
    }

    @Override
    public String toString() {
        return "CommonEvent{" +
                "dayOfWeek=" + dayOfWeek +
                ", hourOfDay=" + hourOfDay +
                ", minuteOfHour=" + minuteOfHour +
                '}';
    }
}

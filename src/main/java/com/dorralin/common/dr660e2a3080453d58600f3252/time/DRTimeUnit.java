/*
 * Time units, each with an approximate length in milliseconds; month-like units assume 365/12
 * days, QUARTER 365/4 days and YEAR 365 days.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.time;

import java.io.Serializable;

public enum DRTimeUnit implements Serializable {
    MILLISECOND(1L),
    SECOND(1000L),
    MINUTE(60000L),
    HOUR(3600000L),
    DAY(86400000L),
    WEEK(604800000L),
    MONTH(2628000000L), // 30.4166 days
    MONTH_WOM(2628000000L),// 30.4166 days
    MONTH_DOM(2628000000L),
    QUARTER(7884000000L),
    YEAR(31536000000L),
    /**
     * Built with the no-argument constructor, so its approx() is 0.
     */
    ROW;

    private long approx;

    DRTimeUnit(long milliseconds) {
        approx = milliseconds;
    }

    DRTimeUnit() {
    }

    public long approx() {
        return approx;
    }

    /**
     * Folds MONTH_WOM and MONTH_DOM into MONTH; other text goes to valueOf, which throws
     * IllegalArgumentException for an unknown name.
     */
    public static DRTimeUnit getEnum(String value) {
        if (value.contentEquals("MONTH_WOM") || value.contentEquals("MONTH_DOM")) {
            return MONTH;
        }
        return DRTimeUnit.valueOf(value);
    }
}

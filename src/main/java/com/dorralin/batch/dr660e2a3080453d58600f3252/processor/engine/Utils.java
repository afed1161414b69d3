/*
 * Static helpers for time-series batch scoring: formatting epoch milliseconds as UTC text, reading
 * the forecast window end from a predictor's model info, and shifting a timestamp by an amount of
 * a time unit. The methods share no state, and customFind hands off to calendarToMillis only for
 * years.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.common.dr660e2a3080453d58600f3252.PythonCalendar;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {

    /**
     * Returns null for a null timestamp; the pattern is applied in UTC with the US locale, so the
     * output does not depend on the host settings.
     */
    static String format(Long d, String dateFormat) {
        if (d == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date(d);
        String formatted = sdf.format(date);

        // SimpleDateFormat renders SSSSSS as the millisecond count padded to six digits, so 1500
        // ms prints .000500Z; the replace turns that into microseconds, .500000Z. Whole seconds
        // are left as they are.
        long millis = d % 1000;
        if (millis > 0 && dateFormat.endsWith(".SSSSSS'Z'")) {
            String replaceStr = String.format(".%06dZ", millis);
            String withStr = String.format(".%06dZ", millis * 1000 % 1000000);
            formatted = formatted.replace(replaceStr, withStr);
        }

        return formatted;
    }

    static int parseEffectiveFdw(ITimeSeriesRegressionPredictor predictor) {
        String fdw = (String) predictor.getModelInfo().get("Effective-FDW");
        // Accepts only the exact form (start,end) with no spaces and returns end, e.g. (1,35)
        // gives 35; any other text throws.
        Pattern fdwPattern = Pattern.compile("\\((\\d+),(\\d+)\\)");
        Matcher fdwMatcher = fdwPattern.matcher(fdw);
        if (fdwMatcher.matches()) {
            return Integer.parseInt(fdwMatcher.group(2));
        } else {
            throw new RuntimeException("Failed to parse effective fdw from: " + fdw);
        }
    }

    static long customFind(long base, int amount, DRTimeUnit unit, boolean add) {
        int toAdd = add ? 1 : -1;
        switch (unit) {
            case MILLISECOND:
                return base + toAdd * TimeUnit.MILLISECONDS.toMillis(amount);
            case SECOND:
                return base + toAdd * TimeUnit.SECONDS.toMillis(amount);
            case MINUTE:
                return base + toAdd * TimeUnit.MINUTES.toMillis(amount);
            case HOUR:
                return base + toAdd * TimeUnit.HOURS.toMillis(amount);
            case DAY:
                return base + toAdd * TimeUnit.DAYS.toMillis(amount);
            case WEEK:
                return base + toAdd * TimeUnit.DAYS.toMillis(amount * 7);
            // Months and quarters are fixed spans of 31 and 93 days, not calendar steps, so the
            // result can pass a month boundary.
            case MONTH:
                return base + toAdd * TimeUnit.DAYS.toMillis(31 * amount);
            case QUARTER:
                return base + toAdd * TimeUnit.DAYS.toMillis(93 * amount);
            case YEAR:
                return calendarToMillis(base, 1 /*calendarFiled*/, amount, toAdd);
            default:
                throw new UnsupportedOperationException("Unknow unit [" + unit + "]");
        }
    }

    static long calendarToMillis(long base, int calendarFiled, int amount, int toAdd) {
        // Works on a clone, so the add leaves the instance from getInstance as it was; field 1 is
        // Calendar.YEAR when called from customFind.
        Calendar calendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
        calendar.setTimeInMillis(base);
        calendar.add(calendarFiled, toAdd * amount);
        return calendar.getTimeInMillis();
    }
}

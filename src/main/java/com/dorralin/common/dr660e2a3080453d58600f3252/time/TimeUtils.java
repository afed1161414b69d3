/*
 * Static helpers that convert between internal date values and epoch milliseconds, step timestamps
 * by DRTimeUnit amounts, align and range timestamps, measure forecast distances and translate
 * strftime patterns to SimpleDateFormat. Calendar work runs on clones of
 * PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE). Sub-month units step by exact millisecond
 * counts, while MONTH, QUARTER and YEAR step with Calendar.add and follow the real calendar.
 * find_with_fixed_step is the variant that uses fixed fractions of a 365-day year instead.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.time;

import com.dorralin.common.dr660e2a3080453d58600f3252.PythonCalendar;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataConversion;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class TimeUtils {

    /**
     * Steps back fdw.getEnd() units with find, then fd more with iterative_find, both in fdw's
     * unit; for DAY, end 1 and fd 3 the result is timestamp minus four days.
     */
    public static long findHistoryEnd(long timestamp, Tuples.FDW fdw, int fd) {
        long windowStart = TimeUtils.find(timestamp, fdw.getEnd(), fdw.getUnit(), false);
        return TimeUtils.iterative_find(windowStart, fd, fdw.getUnit(), false);
    }

    /**
     * Picks the scale by format: seconds for TIME_ONLY_PATTERN matches or a lowercase m,
     * milliseconds as-is when .S is present (tested before m), otherwise a day count where day 1
     * is 0001-01-01. Example: 719163 gives 719162*86400000 - 62135596800000 = 0, the epoch.
     */
    public static long toMilliseconds(long dorraLinUnits, String format) {
        if (DataConversion.TIME_ONLY_PATTERN.matcher(format).find()) {
            return dorraLinUnits * 1000;
        } else if (format.contains(".S")) {
            return dorraLinUnits;
        } else if (format.contains("m")) {
            return dorraLinUnits * 1000;
        } else {
            //otherwise - date (subtract one day), counted from 0001-01-01T00:00:00Z
            return (dorraLinUnits - 1) * 60 * 60 * 24 * 1000 + -62135596800000L;
        }
    }

    /**
     * Inverse of toMilliseconds(long, String) with the same format tests; in the day case integer
     * division drops the time of day, so 0 and any later moment that day both give 719163.
     */
    public static long toDorraLinUnits(long milliseconds, String format) {
        if (DataConversion.TIME_ONLY_PATTERN.matcher(format).find()) {
            return milliseconds / 1000;
        } else if (format.contains(".S")) {
            return milliseconds;
        } else if (format.contains("m")) {
            return milliseconds / 1000;
        } else {
            return (milliseconds - -62135596800000L) / (24 * 60 * 60 * 1000) + 1;
        }
    }

    /**
     * Parses with DataConversion.convertDate, casts the result to long and scales it by format.
     */
    public static long toMilliseconds(String date, String format) {
        long drUnits = (long) DataConversion.convertDate(date, format);
        return toMilliseconds(drUnits, format);
    }

    /**
     * Every unit has a fixed length: MONTH is 365/12 days, QUARTER 365/4 days and YEAR 365 days,
     * divided after multiplying, so 5 months is exactly 13140000000 ms. MONTH_WOM, MONTH_DOM and
     * ROW throw UnsupportedOperationException.
     */
    public static long find_with_fixed_step(long from, int qty, DRTimeUnit timeUnit, boolean isForward) {
        int sign = isForward ? 1 : -1;
        switch (timeUnit) {
            case MILLISECOND:
                return from + sign * TimeUnit.MILLISECONDS.toMillis(qty);
            case SECOND:
                return from + sign * TimeUnit.SECONDS.toMillis(qty);
            case MINUTE:
                return from + sign * TimeUnit.MINUTES.toMillis(qty);
            case HOUR:
                return from + sign * TimeUnit.HOURS.toMillis(qty);
            case DAY:
                return from + sign * TimeUnit.DAYS.toMillis(qty);
            case WEEK:
                return from + sign * TimeUnit.DAYS.toMillis(7 * qty);
            case MONTH:
                return from + sign * qty * TimeUnit.DAYS.toMillis(365) / 12;
            case QUARTER:
                return from + sign * qty * TimeUnit.DAYS.toMillis(365) / 4;
            case YEAR:
                return from + sign * qty * TimeUnit.DAYS.toMillis(365);
            default:
                throw new UnsupportedOperationException("Unknow unit [" + timeUnit + "]");
        }
    }

    /**
     * For MONTH, QUARTER and YEAR, each unit is one Calendar.add, so day clamping carries over:
     * Jan 31 plus two months gives Mar 28 or 29 here, but Mar 31 through find. A qty of zero or
     * less returns from unchanged.
     */
    public static long iterative_find(long from, int qty, DRTimeUnit timeUnit, boolean isForward) {
        if (timeUnit != DRTimeUnit.MONTH && timeUnit != DRTimeUnit.QUARTER && timeUnit != DRTimeUnit.YEAR) {
            return find(from, qty, timeUnit, isForward);
        }

        int sign = isForward ? 1 : -1;

        switch (timeUnit) {
            case MONTH:
                long result = from;
                for (int i = 0; i < qty; i++) {
                    result = calendarToMillis(result, Calendar.MONTH, 1, sign);
                }
                return result;
            case QUARTER:
                long iResult = from;
                for (int i = 0; i < qty; i++) {
                    iResult = calendarToMillis(iResult, Calendar.MONTH, 3, sign);
                }
                return iResult;
            case YEAR:
                long yResult = from;
                for (int i = 0; i < qty; i++) {
                    yResult = calendarToMillis(yResult, Calendar.YEAR, 1, sign);
                }
                return yResult;
            default:
                throw new UnsupportedOperationException("Unknown unit [" + timeUnit + "]");
        }
    }


    /**
     * Moves any day from the 28th on to the last day of its month and keeps the time of day: Apr
     * 29 becomes Apr 30, and Feb 28 of a non-leap year stays.
     */
    public static long pushToTheEndOfMonth(long timestamp) {
        Calendar calendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
        calendar.setTimeInMillis(timestamp);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        if (dayOfMonth >= 28) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        return calendar.getTimeInMillis();
    }


    /**
     * Month-like units count calendar boundaries and ignore the day, so Jan 31 to Feb 1 is one
     * month. QUARTER truncates the month difference divided by 3: February to April gives 0,
     * February to May gives 1. Other units divide the gap by approx() of the step's second item,
     * truncating toward zero.
     */
    public static int calculateForecastDistance(long forecastPoint, long timestamp, Tuples.TimeDelta timeStep) {
        DRTimeUnit timeUnit = timeStep.getTimeUnit();
        if (timeUnit == DRTimeUnit.MONTH || timeUnit == DRTimeUnit.QUARTER || timeUnit == DRTimeUnit.YEAR) {
            Calendar fpCalendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
            fpCalendar.setTimeInMillis(forecastPoint);

            Calendar timestampCalendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
            timestampCalendar.setTimeInMillis(timestamp);

            if (timeUnit == DRTimeUnit.MONTH) {
                return 12 * (timestampCalendar.get(Calendar.YEAR) - fpCalendar.get(Calendar.YEAR)) +
                        (timestampCalendar.get(Calendar.MONTH) - fpCalendar.get(Calendar.MONTH));
            } else if (timeUnit == DRTimeUnit.QUARTER) {
                return 4 * (timestampCalendar.get(Calendar.YEAR) - fpCalendar.get(Calendar.YEAR)) +
                        (timestampCalendar.get(Calendar.MONTH) - fpCalendar.get(Calendar.MONTH)) / 3;
            } else {
                return timestampCalendar.get(Calendar.YEAR) - fpCalendar.get(Calendar.YEAR);
            }
        } else {
            return (int) ((timestamp - forecastPoint) / timeStep.getSecondItem().approx());
        }
    }

    /**
     * Sub-month units add exact amounts, with ROW treated as seconds; month-like units, QUARTER
     * and YEAR use Calendar.add, which clamps the day, so Jan 31 plus one month is the last day of
     * February.
     */
    public static long find(long from, int qty, DRTimeUnit timeUnit, boolean isForward) {
        int sign = isForward ? 1 : -1;
        switch (timeUnit) {
            case MILLISECOND:
                return from + sign * TimeUnit.MILLISECONDS.toMillis(qty);
            case SECOND:
            case ROW:
                return from + sign * TimeUnit.SECONDS.toMillis(qty);
            case MINUTE:
                return from + sign * TimeUnit.MINUTES.toMillis(qty);
            case HOUR:
                return from + sign * TimeUnit.HOURS.toMillis(qty);
            case DAY:
                return from + sign * TimeUnit.DAYS.toMillis(qty);
            case WEEK:
                return from + sign * TimeUnit.DAYS.toMillis(7 * qty);
            case MONTH:
            case MONTH_WOM:
            case MONTH_DOM:
                return calendarToMillis(from, Calendar.MONTH, qty, sign);
            case QUARTER:
                return calendarToMillis(from, Calendar.MONTH, qty * 3, sign);
            case YEAR:
                return calendarToMillis(from, Calendar.YEAR, qty, sign);
            default:
                throw new UnsupportedOperationException("Unknow unit [" + timeUnit + "]");
        }
    }

    public static long find(long from, Tuples.TimeDelta timeStep, boolean isForward) {
        return find(from, timeStep.getUnitCount(), timeStep.getTimeUnit(), isForward);
    }


    /**
     * Adds sign*qty of the Calendar field to a fresh calendar clone and returns the new epoch
     * milliseconds.
     */
    private static long calendarToMillis(long from, int calendarFiled, int qty, int sign) {
        Calendar calendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
        calendar.setTimeInMillis(from);
        calendar.add(calendarFiled, sign * qty);
        return calendar.getTimeInMillis();
    }

    /**
     * The supplier returns start first, and each call then advances its stored value by qty units
     * through find.
     */
    public static IEnumerable<Long> enumerate(long start, int qty, DRTimeUnit timeUnit) {
        return Enumerable.from(new Supplier<Long>() {
            Long current = start;

            @Override
            public Long get() {
                Long result = current;
                current = TimeUtils.find(current, qty, timeUnit, true);
                return result;
            }
        });
    }


    /**
     * Clears every field shorter than the unit by comparing approx() values: HOUR clears minutes
     * and below, DAY and WEEK go to midnight, month units to day 1 and YEAR also to January.
     * QUARTER goes to its first month: May (4) gives (4/3+1)*3-3 = 3, April. MILLISECOND and ROW
     * change nothing.
     */
    public static long align(long original, DRTimeUnit timeUnit) {
        long delta = timeUnit.approx();

        Calendar calendar = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
        calendar.setTimeInMillis(original);

        if (delta >= DRTimeUnit.SECOND.approx()) {
            calendar.set(Calendar.MILLISECOND, 0);
        }
        if (delta >= DRTimeUnit.MINUTE.approx()) {
            calendar.set(Calendar.SECOND, 0);
        }
        if (delta >= DRTimeUnit.HOUR.approx()) {
            calendar.set(Calendar.MINUTE, 0);
        }
        if (delta >= DRTimeUnit.DAY.approx()) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (delta >= DRTimeUnit.MONTH.approx()) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (timeUnit.equals(DRTimeUnit.QUARTER)) {
            int quarterStartMonth = (calendar.get(Calendar.MONTH) / 3 + 1) * 3 - 3;
            calendar.set(Calendar.MONTH, quarterStartMonth);
        }
        if (delta >= DRTimeUnit.YEAR.approx()) {
            calendar.set(Calendar.MONTH, 0);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Lists the first date and each later step of quantity units up to and including end; the
     * do-while adds the first date even when it is already past end. For WEEK, a non-Sunday start
     * is set to Sunday and then moved seven days on, keeping the time of day, so the result
     * depends on the calendar's first day of week.
     */
    public static List<Long> dateRange(long start, long end, int quantity, DRTimeUnit timeUnit) {
        List<Long> dates = new ArrayList<>();
        long current_step;
        if (DRTimeUnit.WEEK.equals(timeUnit)) {
            Calendar calendar = TimeUtils.getCallendar();

            calendar.setTimeInMillis(start);

            if (Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK)) {
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                calendar.add(Calendar.DATE, 7);
            }
            current_step = calendar.getTimeInMillis();
        } else {
            current_step = start;
        }
        do {
            dates.add(current_step);
            current_step = find(current_step, quantity, timeUnit, true);
        } while (current_step <= end);
        return dates;
    }

    /**
     * Returns a clone, so callers can set fields without changing the instance held by
     * PythonCalendar.
     */
    public static Calendar getCallendar() {
        return (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
    }

    /**
     * Formats with the SimpleDateFormat that VertexHelper builds from the pattern and a fresh
     * calendar clone.
     */
    public static String toFormat(long timestamp, String format) {
        Calendar calendar = getCallendar();
        SimpleDateFormat formater = VertexHelper.get_date_parser(calendar, format, "");
        calendar.setTimeInMillis(timestamp);

        return formater.format(calendar.getTime());
    }

    /**
     * Steps from the first to the second item by the step's count, truncating: (-10, 0) step 2
     * gives six values from -10 to 0, and (0, 5) step 2 gives 0, 2, 4. The step's unit is not
     * read.
     */
    public static int[] generateRange(Tuple<Integer, Integer> interval, Tuple<Integer, DRTimeUnit> timeStep) {
        int size = (interval.getSecondItem() - interval.getFirstItem()) / timeStep.getFirstItem() + 1;

        int[] result = new int[size];

        for (int i = 0; i < size; i++) {
            result[i] = interval.getFirstItem() + i * timeStep.getFirstItem();
        }

        return result;
    }

    /**
     * Drops a trailing fractional-second directive, also when Z or AM/PM follows it; for patterns
     * starting with v2%, only a plain trailing .%f is dropped and every v2 is removed. It then
     * maps directives to SimpleDateFormat letters, so %Y-%m-%dT%H:%M:%S.%fZ becomes
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    public static String pythonFormatToJava(String datetimeFormat) {
        if (datetimeFormat.startsWith("v2%")) {
            datetimeFormat = datetimeFormat.replaceAll("\\.%f$", "");
            datetimeFormat = datetimeFormat.replace("v2", "");
        } else {
            datetimeFormat = datetimeFormat.replaceAll("\\.%f$", "");
            datetimeFormat = datetimeFormat.replaceAll("\\.%fZ$", "");
            datetimeFormat = datetimeFormat.replaceAll("\\.%f %p$", "%p");
            datetimeFormat = datetimeFormat.replaceAll("\\.%fZ %p$", "%p");
        }

        // Replacements run in order: "%m" is handled only after "%b"/"%B" are gone. The T and Z
        // quoting come before "%z"→"Z", so the "Z" emitted by "%z" stays a pattern letter.
        return datetimeFormat.replace("%a", "E")
                .replace("%A", "E")
                .replace("%d", "dd")
                .replace("%b", "M")
                .replace("%B", "M")
                .replace("%m", "MM")
                .replace("%Y", "yyyy")
                .replace("%y", "yy")
                .replace("%H", "HH")
                .replace("%I", "hh")
                .replace("%p", "a")
                .replace("%M", "mm")
                .replace("%S", "ss")
                .replace("%f", "S")
                .replace("%Z", "z")
                .replace("%j", "D")
                .replace("%U", "w")
                .replace("T", "'T'")
                .replace("Z", "'Z'")
                .replace("%z", "Z")
                .replace("%%", "%");
    }
}

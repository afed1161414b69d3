/*
 * Represents a date/time column value. The raw timestamp and its format are converted at
 * construction into epoch milliseconds and a numeric value through TimeUtils. Calendar fields come
 * from a UTC Calendar that is parsed on first use and then cached. All of the year, month, week,
 * day and time getters read that Calendar, and belongsTo compares weekday, hour and minute against
 * a list of recurring events. reset returns a placeholder with no timestamp, whose numeric value
 * is NaN.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import com.dorralin.common.dr660e2a3080453d58600f3252.PythonCalendar;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class DateFeature extends Feature {
	private final String timestamp;
	private final String format;
	private final long   milliseconds;
	private final double value;
	/**
	 * Left empty until the first getCalendar call and reused afterwards. Copies made by rename
	 * start without it and parse again.
	 */
	private Calendar calendar;

	/**
	 * Used only by reset. A null timestamp makes getDoubleValue return NaN and getStringValue
	 * return an empty string, so isMissingValue is true.
	 */
	private DateFeature(final String name) {
		super(name);

		this.timestamp                = null;
		this.format                   = null;
		this.milliseconds             = 0;
		this.value                    = Double.NaN;
	}

	public DateFeature(final String name, final String timestamp, final String format) {
		super(name);
		this.timestamp                = timestamp;
		this.format                   = format;
		// Both values are computed once here. The numeric value is derived from the milliseconds
		// together with the format.
		this.milliseconds             = TimeUtils.toMilliseconds(timestamp, format);
		this.value                    = TimeUtils.toDorraLinUnits(milliseconds, format);
	}

	public long getMilliseconds(){
		return milliseconds;
	}

	public double getDoubleValue() {
		// A null or empty timestamp counts as missing whatever value was stored.
		if ((timestamp == null) || timestamp.equals("")) {
			return Double.NaN;
		}

		return this.value;
	}

	@Override
	public String getStringValue() {
		if ((timestamp == null) || timestamp.equals("")) {
			return "";
		}

		// The cast truncates toward zero, so 1234.9 gives "1234".
		return String.format("%d", (long) getDoubleValue());
	}

	public String getOriginal() {
		return this.timestamp;
	}

	public String getFormat() {
		return this.format;
	}

	/**
	 * A null or empty event list matches any date. Only the first event decides which parts are
	 * compared: a negative day, hour or minute in it becomes -1 in the probe. For example, a first
	 * event of (-1, 9, -1) compares only the hour, 9, and the same probe is used for every later
	 * event. The calendar fields are read before the null check, so the timestamp must parse even
	 * when events is null.
	 */
	public boolean belongsTo(final Iterable<CommonEvent> events) {
		final int dayOfWeek = getDayOfWeek();
		final int hourOfDay = getHourOfDay();
		final int minuteOfHour = getMinute();
		if (events == null) {
			return true;
		}
		final Iterator<CommonEvent> eventIterator = events.iterator();
		if (!eventIterator.hasNext()) {
			return true;
		}
		final CommonEvent firstEvent = eventIterator.next();
		final CommonEvent currentDateEvent = new CommonEvent(
				firstEvent.getDayOfWeek() >= 0 ? dayOfWeek : -1,
				firstEvent.getHourOfDay() >= 0 ? hourOfDay : -1,
				firstEvent.getMinuteOfHour() >= 0 ? minuteOfHour : -1);
		if (currentDateEvent.equals(firstEvent)) {
			return true;
		}
		while (eventIterator.hasNext()) {
			if (currentDateEvent.equals(eventIterator.next())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses into a clone of the UTC calendar instance, so setTime changes only the copy. A
	 * ParseException is rethrown unchecked, and the cache is filled only after a successful parse.
	 */
	private Calendar getCalendar() {
		if (calendar != null) {
			return calendar;
		}

		try {
			final Calendar utc_en_us_cal = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
			final SimpleDateFormat parser = VertexHelper.get_date_parser(utc_en_us_cal, format, timestamp);

			Date date_obj = null;
			date_obj = parser.parse(timestamp);

			utc_en_us_cal.setTime(date_obj);

			// For formats with fractional seconds, the timestamp is parsed a second time with the
			// trailing fraction removed. The difference between the two parses is what the S run
			// was read as. SimpleDateFormat treats the digits as a count of milliseconds, so
			// "12.3456" reads 3456 ms. When the difference is 1000 or more, only its first three
			// digits are kept: 3456 becomes 345, and the time becomes the base plus 345 ms.
			// Differences under 1000 stay as parsed.
			if (format.contains("s.S")) {
				final String format_no_milisec = format.replaceAll("s[\\\\.]S+$", "s");
				final SimpleDateFormat parser_no_millisec =
					VertexHelper.get_date_parser(utc_en_us_cal, format_no_milisec, timestamp);
				final Date date_obj_no_millisec = parser_no_millisec.parse(timestamp);

				final long milliseconds = date_obj.getTime() - date_obj_no_millisec.getTime();
				if (milliseconds >= 1000) {	// More than 3 fraction digits: keep only the first 3 as milliseconds
					long time = date_obj.getTime();
					time -= milliseconds;
					final String first3char = ("" + milliseconds).substring(0, 3);
					time += Integer.parseInt(first3char);
					date_obj.setTime(time);
					utc_en_us_cal.setTime(date_obj);
				}
			}

			calendar = utc_en_us_cal;
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		return calendar;
	}

	public int getYear() {
		final Calendar c = getCalendar();
		return c.get(Calendar.YEAR);
	}

	public int getMonth() {
		final Calendar c = getCalendar();
		// Calendar.MONTH is zero-based; adding 1 gives 1 to 12.
		return c.get(Calendar.MONTH) + 1;
	}

	public int getWeek() {
		final Calendar c = getCalendar();
		final int v = c.get(Calendar.WEEK_OF_YEAR);
		// Early January days still in the previous year's last week get week 0
		if ((v >= 52) && (c.get(Calendar.MONTH) == Calendar.JANUARY)) {
			return 0;
		}
		return v;
	}

	public int getDayOfMonth() {
		final Calendar c = getCalendar();
		return c.get(Calendar.DAY_OF_MONTH);
	}

	public int getDayOfYear() {
		final Calendar c = getCalendar();
		return c.get(Calendar.DAY_OF_YEAR);
	}

	public int getDayOfWeek() {
		final Calendar c = getCalendar();
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The shift makes Monday 0 and
		// Sunday 6: Monday gives (2-2+7)%7 = 0, and Sunday gives (1-2+7)%7 = 6.
		return (c.get(Calendar.DAY_OF_WEEK)-2+7) % 7;
	}

	public int getHourOfDay() {
		final Calendar c = getCalendar();
		return c.get(Calendar.HOUR_OF_DAY);
	}

	public int getHourOfWeek() {
		// Ranges from 0 to 167. For example, Tuesday 13:00 gives 24*1+13 = 37.
		return 24 * getDayOfWeek() + getHourOfDay();
	}

	public int getMinute() {
		final Calendar c = getCalendar();
		return c.get(Calendar.MINUTE);
	}

	public int getSecond() {
		final Calendar c = getCalendar();
		return c.get(Calendar.SECOND);
	}

	public int getQuater() {
		// The quarter is zero-based: months 1 to 3 give 0, and months 10 to 12 give 3.
		return (getMonth() - 1) / 3;
	}

	@Override
	public Type getValueType() {
		return Type.DATE;
	}

	@Override
	public Feature reset() {
		// The result has the same name but no timestamp, format or cached calendar, so it reports
		// as missing.
		return new DateFeature(this.getName());
	}

	@Override
	public Feature rename(final String name) {
		return new DateFeature(name, timestamp, format);
	}

	@Override
	public boolean isMissingValue() {
		return Double.isNaN(getDoubleValue());
	}
	@Override
	public String toString() {
		return "DATE: " + timestamp + ", " + format;
	}
}

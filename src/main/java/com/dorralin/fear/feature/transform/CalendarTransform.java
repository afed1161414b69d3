/*
 * Derives a calendar feature for a row by looking up CalendarEvents with the row's series id and
 * timestamp. transform chooses one of seven modes by transformType: the numeric distance to the
 * previous or next event, the type string of the previous, next, current or shifted event, or a
 * 0/1 flag for an event at the aligned timestamp. The constructor passes no parent names, so the
 * row's timestamp and series id drive the result rather than named inputs.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.time.TimeUtils;
import com.dorralin.fear.CalendarEvents;
import com.dorralin.fear.FeatureTransformType;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;
import com.dorralin.fear.feature.StringFeature;

class CalendarTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    /**
     * Chooses the branch in transform; any type outside the seven handled cases yields a null
     * feature.
     */
    private final FeatureTransformType transformType;
    private final CalendarEvents calendarEvents;
    /**
     * Divisor unit for durations, and the unit passed to TimeUtils when shifting and aligning
     * timestamps.
     */
    private final DRTimeUnit timeUnit;
    /**
     * Shift amount, read only by EVENT_TYPE_NDAYS_FROM_CURRENT_DATE; the four-argument constructor
     * sets it to 0.
     */
    private final int numberOfDays;

    CalendarTransform(
            String name,
            FeatureTransformType transformType,
            CalendarEvents calendarEvents,
            DRTimeUnit timeUnit,
            int numberOfDays
    ) {
        super(name);
        this.transformType = transformType;
        this.calendarEvents = calendarEvents;
        this.timeUnit = timeUnit;
        this.numberOfDays = numberOfDays;
    }

    CalendarTransform(
            String name,
            FeatureTransformType transformType,
            CalendarEvents calendarEvents,
            DRTimeUnit timeUnit
     ) {
        this(name, transformType, calendarEvents, timeUnit, 0);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        long timestamp = features.getTimestamp().getMilliseconds();

        // Rows without a series id look up events under the empty string as their key.
        String seriesId = "";
        if (features.getSeriesId() != null) {
            seriesId = features.getSeriesId().getStringValue();
        }

        Feature result = null;
        switch (transformType) {
            case DURATION_FROM_PREVIOUS_EVENT:
                result = getDuration(calendarEvents.getPreviousEvent(seriesId, timestamp), timestamp);
                break;

            case DURATION_TO_NEXT_EVENT:
                result = getDuration(calendarEvents.getNextEvent(seriesId, timestamp), timestamp);
                break;

            // A missing previous or next event yields an empty string, whereas EVENT_TYPE below
            // yields "empty".
            case PREVIOUS_EVENT_TYPE:
                result = getEventType(calendarEvents.getPreviousEvent(seriesId, timestamp), "");
                break;

            case NEXT_EVENT_TYPE:
                result = getEventType(calendarEvents.getNextEvent(seriesId, timestamp), "");
                break;

            case EVENT_TYPE:
                result = getEventType(calendarEvents.getEvent(seriesId, timestamp), "empty");
                break;

            // Looks up the event at the timestamp that TimeUtils.find returns for numberOfDays
            // units of timeUnit, instead of at the raw timestamp.
            case EVENT_TYPE_NDAYS_FROM_CURRENT_DATE:
                result = getEventType(calendarEvents.getEvent(seriesId, TimeUtils.find(timestamp, numberOfDays, timeUnit, true)), "empty");
                break;

            // Looks up the event at the timestamp aligned to timeUnit and emits 1.0 if one exists,
            // otherwise 0.0.
            case EVENT_FLAG:
                result = new NumericFeature(
                        getFeatureName(),
                        calendarEvents.getEvent(seriesId, TimeUtils.align(timestamp, timeUnit)) == null ? 0.0 : 1.0);
                break;

            // Any other type leaves result null, so the caller receives null instead of a feature.
            default:
                break;
        }
        return result;
    }

    /**
     * The gap is absolute, so previous and next events both give non-negative values. For example,
     * if approx() returns 86,400,000, a gap of 172,800,000 ms gives 2.0. No event gives NaN.
     */
    private Feature getDuration(CalendarEvents.CalendarEvent event, long timestamp) {
        return new NumericFeature(getFeatureName(), event == null
                ? Double.NaN
                : (double) Math.abs(timestamp - event.timestamp) / timeUnit.approx());
    }

    /**
     * Uses emptyValue as the type when the lookup found no event.
     */
    private Feature getEventType(CalendarEvents.CalendarEvent event, String emptyValue) {
        return new StringFeature(getFeatureName(), event == null ? emptyValue : event.type);
    }

    @Override
    public String toString() {
        // The text is the same for every transformType and time unit.
        return String.format("%s - CALENDAR(user_partition)", getFeatureName());
    }

}

package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;

/**
 * Calendar transform.
 *
 */
class CalendarTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    private final FeatureTransformType transformType;
    private final CalendarEvents calendarEvents;
    private final DRTimeUnit timeUnit;
    private final int numberOfDays;

    /**
     * Constructor
     *
     * @param name the feature name
     * @param transformType the transform type; determines the static transform logic
     * @param calendarEvents the CalendarEvents object use for lookups
     * @param timeUnit the DRTimeUnit to use when transforming; determines units of the output
     * @param numberOfDays the number of days used when fetching an event distance in days.
     */
    CalendarTransform(String name, FeatureTransformType transformType, CalendarEvents calendarEvents,
                      DRTimeUnit timeUnit, int numberOfDays) {
        super(name);
        this.transformType = transformType;
        this.calendarEvents = calendarEvents;
        this.timeUnit = timeUnit;
        this.numberOfDays = numberOfDays;
    }

    /**
     * Alternate constructor. Numberofdays = 0.
     *
     * @param name the feature name
     * @param transformType the transform type; determines the static transform logic
     * @param calendarEvents the CalendarEvents object use for lookups
     * @param timeUnit the DRTimeUnit to use when transforming; determines units of the output
     */
    CalendarTransform(String name, FeatureTransformType transformType, CalendarEvents calendarEvents,
                      DRTimeUnit timeUnit) {
        // Uses numberOfDays 0, which only matters for EVENT_TYPE_NDAYS_FROM_CURRENT_DATE.
        this(name, transformType, calendarEvents, timeUnit, 0);
    }

    /**
     * Gets the name of this transform.
     * @return the name of this transform
     */
    @Override
    public String getName() {
        return getFeatureName();
    }

    /**
     * Gets the names of the parents.
     * @return an array of parent names. Can be null.
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {
        // The record's timestamp in milliseconds is the reference point for every lookup below.
        final long timestamp = features.getTimestamp().getMilliseconds();
        // A missing series id becomes the empty string, so lookups then use the empty key instead
        // of null.
        String seriesId = "";
        if(features.getSeriesId() != null) {
            seriesId = features.getSeriesId().getStringValue();
        }


        Feature result = null;
        // A transform type not listed here leaves result null, and null is what the caller
        // receives.
        switch(transformType) {
            case DURATION_FROM_PREVIOUS_EVENT:
                // Events that fall on the current timestamp are skipped, so the distance is to a
                // strictly earlier event.
                result = getDuration(calendarEvents.getPreviousEventButNotCurrent(seriesId, timestamp), timestamp);
                break;
            case DURATION_TO_NEXT_EVENT:
                result = getDuration(calendarEvents.getNextEventButNotCurrent(seriesId, timestamp), timestamp);
                break;
            case PREVIOUS_EVENT_TYPE:
                // With no earlier event the type is the literal "empty", not null or the empty
                // string.
                result = getEventType(calendarEvents.getPreviousEventButNotCurrent(seriesId, timestamp), "empty");
                break;
            case NEXT_EVENT_TYPE:
                result = getEventType(calendarEvents.getNextEventButNotCurrent(seriesId, timestamp), "empty");
                break;
            case EVENT_TYPE:
                result = getEventType(calendarEvents.getEvent(seriesId, timestamp), "empty");
                break;
            case EVENT_TYPE_NDAYS_FROM_CURRENT_DATE:
                // The lookup time is numberOfDays whole days away from the record, found through
                // TimeUtils.find; numberOfDays 0 looks up the record's own time.
                result =
                        getEventType(calendarEvents.getEvent(seriesId,
                                TimeUtils.find(timestamp, numberOfDays, DRTimeUnit.DAY, true)), "empty");
                break;
            case EVENT_FLAG:
                // The timestamp is aligned to timeUnit first, so any time within the same unit
                // finds the event; the flag is 1.0 if an event exists there, else 0.0.
                result = new NumericFeature(getFeatureName(),
                        calendarEvents.getEvent(seriesId, TimeUtils.align(timestamp, timeUnit)) == null ? 0.0 : 1.0);
                break;
        }

        return result;
    }

    /**
     * Get a NumericFeature Object representing the duration between passed time and time of an event.
     *
     * @param event a calendar event that exists in the calendar. Can be null.
     * @param timestamp timestamp of current record/instance
     * @return a NumericFeature object
     */
    private Feature getDuration(CalendarEvents.CalendarEvent event, long timestamp) {
        // The distance is absolute, so previous and next events both give non-negative values. For
        // example, 36 hours in milliseconds with a DAY unit of about 86,400,000 ms gives 1.5. A
        // null event gives NaN.
        return new NumericFeature(getFeatureName(), (event == null) ? Double.NaN : ((double) Math
                .abs(timestamp - event.start)) / timeUnit.approx());
    }

    /**
     * Get a StringFeature Object with event Type or empty string
     *
     * @param event a calendar event. Can be null.
     * @param emptyValue the string to be returned if event is null.
     * @return a StringFeature object
     */
    private Feature getEventType(CalendarEvents.CalendarEvent event, String emptyValue) {
        // Falls back to emptyValue only when the event is null; an event's own type is returned
        // unchanged.
        return new StringFeature(getFeatureName(), (event == null) ? emptyValue : event.type);
    }


    @Override
    public String toString() {
        return String.format("%s - CALENDAR(user_partition)", getFeatureName());
    }
}

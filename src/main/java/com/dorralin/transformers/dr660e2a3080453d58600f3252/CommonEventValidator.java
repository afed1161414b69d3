/*
 * Decides whether a timestamp falls on any recurring calendar event given by day of week, hour or
 * minute. The constructor merges the wanted values of all events into one set per calendar field.
 * isValid converts the timestamp into each field and accepts it if any single field matches. An
 * empty event list leaves the map null, so every timestamp is accepted.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRLogger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonEventValidator implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DRLogger log = DRLogger.getInstance();

    private enum CommonEventType {
        DAY_OF_WEEK(Calendar.DAY_OF_WEEK),
        HOUR_OF_DAY(Calendar.HOUR_OF_DAY),
        MINUTE_OF_HOUR(Calendar.MINUTE);

        private final int calendarField;

        CommonEventType(int calendarField) {
            this.calendarField = calendarField;
        }

        /**
         * A fresh calendar from TimeUtils is used on each call; a null timestamp throws when
         * unboxed.
         */
        int getCalendarFieldValue(Long timestamp) {
            Calendar callendar = TimeUtils.getCallendar();
            callendar.setTimeInMillis(timestamp);
            return callendar.get(calendarField);
        }
    }

    /**
     * This map is null after an empty list; otherwise it holds one set for each of the three
     * types.
     */
    private Map<CommonEventType, Set<Integer>> commonEventTypeValues;

    public CommonEventValidator(List<CommonEvent> commonEvents) {
        log.log("CommonEventValidator()");
        if (commonEvents.isEmpty()) {
            return;
        }

        commonEventTypeValues = new EnumMap<>(CommonEventType.class);
        for (CommonEventType commonEventType : CommonEventType.values()) {
            commonEventTypeValues.put(commonEventType, new HashSet<>());
        }

        for (CommonEvent commonEvent : commonEvents) {
            log.log("commonEvent: " + commonEvent);

            // A negative value leaves that field unconstrained. Stored values are compared with
            // raw Calendar numbers, so days count from Sunday as 1.
            if (commonEvent.getDayOfWeek() >= 0) {
                commonEventTypeValues.get(CommonEventType.DAY_OF_WEEK).add(commonEvent.getDayOfWeek());
            }

            if (commonEvent.getHourOfDay() >= 0) {
                commonEventTypeValues.get(CommonEventType.HOUR_OF_DAY).add(commonEvent.getHourOfDay());
            }

            if (commonEvent.getMinuteOfHour() >= 0) {
                commonEventTypeValues.get(CommonEventType.MINUTE_OF_HOUR).add(commonEvent.getMinuteOfHour());
            }
        }
    }


    /**
     * Fields are ORed and merged across events: an event {day 2, hour 9} accepts any Monday and
     * any time in hour 9.
     */
    public boolean isValid(Long timestamp) {
        boolean result = true;
        if (commonEventTypeValues != null) {
            result = false;
            // If every event field was negative, all sets are empty and the result is false.
            for (Map.Entry<CommonEventType, Set<Integer>> eventTypeValues : commonEventTypeValues.entrySet()) {
                int valueToCheck = eventTypeValues.getKey().getCalendarFieldValue(timestamp);
                if (eventTypeValues.getValue().contains(valueToCheck)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}

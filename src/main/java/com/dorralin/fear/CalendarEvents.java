/*
 * Holds calendar events grouped by series id. Each series is kept as a timestamp-ordered set, so
 * the lookup methods can answer exact, next-at-or-after and previous-at-or-before queries through
 * TreeSet contains, ceiling and floor. Events stored under the empty series id act as defaults:
 * the constructor copies them into every other series, and getEvents falls back to them for series
 * ids that have no entry. initializeFromBinary reads the map from a stream and then hands it to
 * the constructor, so the defaults are spread on that path too.
 */
package com.dorralin.fear;

import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.time.TimeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class
CalendarEvents implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by series id, with the empty-string key holding the default events; each set is
     * ordered by timestamp alone.
     */
    private Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId;

    /**
     * Equality, hashing and ordering all use only the timestamp. Within one set, two events at the
     * same millisecond therefore count as one, and the type is just a payload. A probe built with
     * the one-argument constructor matches a stored event of any type.
     */
    public static class CalendarEvent implements Serializable, Comparable<CalendarEvent>{
        private static final long serialVersionUID = 1L;

        final public long timestamp; // must be in milliseconds
        public final String type;

        @Override
        public int
        hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the high 32 bits into the low 32 bits so the whole long affects the hash,
            // which stays consistent with equals comparing timestamp alone.
            result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
            return result;
        }

        @Override
        public boolean
        equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            CalendarEvent other = (CalendarEvent) obj;
            return timestamp == other.timestamp;
        }

        public CalendarEvent(long timestamp, String type) {
            this.timestamp = timestamp;
            this.type = type;
        }

        public CalendarEvent(long timestamp) {
            this.timestamp = timestamp;
            this.type = null;
        }

        @Override
        public String
        toString() {
            return timestamp + ":" + type;
        }

        @Override
        public int
        compareTo(CalendarEvent event) {
            return Long.compare(this.timestamp, event.timestamp);
        }
    }

    public CalendarEvents(Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId) {
        // The passed map is modified in place. Each default event is added to every non-empty
        // series. If a series already has an event at that timestamp, TreeSet.add keeps the
        // existing one, so series-specific types win over defaults.
        if (eventsBySeriesId.containsKey("")) {// default events
            for (CalendarEvent event: eventsBySeriesId.get("")) {
                for (String seriesId: eventsBySeriesId.keySet()) {
                    if (!seriesId.isEmpty()) {
                        eventsBySeriesId.get(seriesId).add(event);
                    }
                }
            }
        }
        this.eventsBySeriesId = eventsBySeriesId;
    }

    public static CalendarEvents
    initializeFromBinary(DRDataInputStream dis, String dateFormat) throws IOException {
        Map<String, NavigableSet<CalendarEvent>> eventsBySeriesId = new HashMap<>();
        // Stream layout read here: an int record count, then for each record a long time value, a
        // type string and a series id string, in that order.
        final int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            // Converted with the given date format so stored timestamps are in milliseconds, as
            // CalendarEvent expects.
            long timestamp = TimeUtils.toMilliseconds(dis.readLong(), dateFormat);
            String type = dis.readString();
            String seriesId = dis.readString();

            if (eventsBySeriesId.containsKey(seriesId)) {
                eventsBySeriesId.get(seriesId).add(new CalendarEvent(timestamp, type));
            } else {
                NavigableSet<CalendarEvent> events = new TreeSet<>();
                events.add(new CalendarEvent(timestamp, type));
                eventsBySeriesId.put(seriesId, events);
            }
        }
        return new CalendarEvents(eventsBySeriesId);
    }

    NavigableSet<CalendarEvent>
    getEvents(String seriesId){
        // An unknown series id falls back to the defaults. If there are no defaults either, a new
        // empty set is returned and is not stored in the map.
        NavigableSet<CalendarEvent> navigableSet = eventsBySeriesId.containsKey(seriesId) ?
            eventsBySeriesId.get(seriesId) : eventsBySeriesId.get("");
        return (navigableSet == null) ? new TreeSet<>() : navigableSet;
    }

    /**
     * Gets the event at exactly {@code timestamp}.
     * Returns null if no such event exists.
     */
    public CalendarEvent
    getEvent(String seriesId, long timestamp){
        NavigableSet<CalendarEvent> events = getEvents(seriesId);
        CalendarEvent eventToSearch = new CalendarEvent(timestamp);
        // contains and ceiling match on timestamp only. ceiling is used so the stored event,
        // carrying its type, is returned instead of the type-less probe. Example: with
        // 1000:holiday stored, getEvent(s, 1000) returns 1000:holiday.
        return events.contains(eventToSearch) ? events.ceiling(eventToSearch) : null;
    }

    /**
     * Gets the next {@code CalendarEvent} stored in the object at or after date {@code timestamp}
     * Returns null if no such event exists.
     */
    public CalendarEvent
    getNextEvent(String seriesId, long timestamp){
        NavigableSet<CalendarEvent> events = getEvents(seriesId);
        CalendarEvent eventToSearch = new CalendarEvent(timestamp);
        return events.ceiling(eventToSearch);
    }

    /**
     * Gets the previous {@code CalendarEvent} stored in the object at or before date {@code timestamp}
     * Returns null if no such event exists.
     */
    public CalendarEvent
    getPreviousEvent(String seriesId, long timestamp){
        NavigableSet<CalendarEvent> events = getEvents(seriesId);
        CalendarEvent eventToSearch = new CalendarEvent(timestamp);
        return events.floor(eventToSearch);
    }

    /**
     * Checks if the given event exists
     */
    public boolean
    hasEvent(String seriesId, long timestamp){
        CalendarEvent eventToSearch = new CalendarEvent(timestamp);
        return getEvents(seriesId).contains(eventToSearch);
    }
}

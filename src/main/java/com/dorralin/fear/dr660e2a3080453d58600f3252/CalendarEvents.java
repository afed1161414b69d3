/*
 * Groups calendar events, each a half-open millisecond range with a type label, by series id, and
 * answers which event covers, precedes or follows a given time. Events come from a binary stream
 * or from a parameter object, with their ends derived from an ISO-8601 style duration string, and
 * are added one at a time to a per-series IntervalTree. The CalendarEvents constructor then copies
 * the events of the empty-id series into every other series and calls build() on each tree, which
 * is what lets the centered IntervalNode structure see them. Floor and ceiling lookups use a
 * separate start-keyed map that is updated at once. Lookups for an unknown series fall back to the
 * empty-id series.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.Calendar;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class CalendarEvents implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A half-open range [start, end) whose equality, hash and order use only start and end, so two
     * events that differ only in type count as the same key in the sets and maps below.
     */
    public static class CalendarEvent implements Comparable<CalendarEvent>, Serializable {
        private static final long serialVersionUID = 1L;
        public final long start;
        public final long end;
        public final String type;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (end ^ (end >>> 32));
            result = prime * result + (int) (start ^ (start >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CalendarEvent other = (CalendarEvent) obj;
            if (end != other.end)
                return false;
            if (start != other.start)
                return false;
            return true;
        }
        public CalendarEvent(long start, long end, String type) {
            this.start = start;
            this.end = end;
            // A null or empty type becomes "untitled", so the type comparisons in
            // addOrUpdateInterval never see null.
            this.type = type != null && !type.isEmpty() ? type : "untitled";
        }
        public boolean contains(long time) {
            // End is exclusive: an event [10, 20) contains 10 and 19 but not 20.
            return time < end && time >= start;
        }
        public boolean intersects(CalendarEvent other) {
            // Strict overlap: ranges that only touch, such as [10, 20) and [20, 30), do not
            // intersect.
            return other.end > start && other.start < end;
        }
        @Override
        public int compareTo(CalendarEvent o) {
            // Orders by start, then by end; this is the order of each node's interval map, which
            // stab and query rely on to stop early.
            if (start < o.start) return -1;
            if (start > o.start) return 1;
            if (end < o.end) return -1;
            if (end > o.end) return 1;
            return 0;
        }

        @Override
        public String toString() {
            return type+":"+start+"-"+end;
        }
    }

    // Later starts come first; on equal starts, earlier ends come first
    private static class ResultComparator implements Comparator<CalendarEvent>, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Because type is ignored, a TreeSet using this comparator keeps only the first of several
         * events with the same range, and its first() is the latest-starting event, the shortest
         * on a tie.
         */
        public int compare(CalendarEvent o1, CalendarEvent o2) {
            if (o1.start < o2.start) return 1;
            if (o1.start > o2.start) return -1;
            if (o1.end < o2.end) return -1;
            if (o1.end > o2.end) return 1;
            return 0;
        }
    }

    /**
     * One node of a centered interval tree: it keeps every interval that touches its center and
     * hands intervals lying wholly left or right of it to child nodes.
     */
    private static class IntervalNode implements Serializable{
        private static final long serialVersionUID = 1L;
        /**
         * Keyed by the event itself, so events with equal start and end share one posting list;
         * iteration runs in start order.
         */
        private SortedMap<CalendarEvent, List<CalendarEvent>> intervals = new TreeMap<>();
        private long center;
        private IntervalNode leftNode = null;
        private IntervalNode rightNode = null;

        /**
         * Leaves intervals empty, so stab and query on this node return nothing until a tree built
         * from a list replaces it.
         */
        IntervalNode() { // Root node
            center = 0;
            leftNode = null;
            rightNode = null;
        }
        /*
             Build structure based on interval list
         */
        IntervalNode(final List<CalendarEvent> intervalList) {
            // The list must be non-empty: getMedian returns null for an empty set, and unboxing
            // that into the long below would throw.
            final SortedSet<Long> endpoints = new TreeSet<Long>();
            for (final CalendarEvent interval : intervalList) {
                endpoints.add(interval.start);
                endpoints.add(interval.end);
            }
            // Picks the middle distinct endpoint; for intervals [1,3) and [5,8), the endpoints
            // {1,3,5,8} give index 2, so the center is 5.
            final long median = this.getMedian(endpoints);
            center = median;

            final List<CalendarEvent> left = new ArrayList<>();
            final List<CalendarEvent> right = new ArrayList<>();

            for (final CalendarEvent interval: intervalList) {
                // Continuing the example, [1,3) ends before 5 and goes left, while [5,8) starts at
                // 5, which is not greater, and so stays in this node.
                if (interval.end < median) {
                    left.add(interval);
                }
                else if (interval.start > median) {
                    right.add(interval);
                }
                else {
                    List<CalendarEvent> posting = intervals.get(interval);
                    if (posting == null) {
                        posting = new ArrayList<>();
                        intervals.put(interval, posting);
                    }
                    posting.add(interval);
                }
            }

            // Children are built only for non-empty sides, which keeps the non-empty precondition
            // for each recursive call.
            if (left.size() > 0)
                leftNode = new IntervalNode(left);
            if (right.size() > 0)
                rightNode = new IntervalNode(right);
        }
        
        /*
          Perform a stabbing query
         */
        SortedSet<CalendarEvent> stab(final long time) {
            final SortedSet<CalendarEvent> result = new TreeSet<>(new ResultComparator());

            for (final Map.Entry<CalendarEvent, List<CalendarEvent>> entry : intervals.entrySet()) {
                if (entry.getKey().contains(time)) {
                    for (final CalendarEvent interval : entry.getValue()) {
                        result.add(interval);
                    }
                }
                else if (entry.getKey().start > time) {
                    break;
                }
            }

            // Left children all end before center and right children all start after it, so at
            // most one side can hold time, and neither does when time equals center.
            if (time < center && leftNode != null) {
                result.addAll(leftNode.stab(time));
            }
            else if (time > center && rightNode != null){
                result.addAll(rightNode.stab(time));
            }

            return result;
        }

        /*
            Perform a region query
         */
        SortedSet<CalendarEvent> query(final CalendarEvent target) {
            final SortedSet<CalendarEvent> result = new TreeSet<>(new ResultComparator());
            for (final Map.Entry<CalendarEvent, List<CalendarEvent>> entry : intervals.entrySet()) {
                if (entry.getKey().intersects(target)) {
                    for (final CalendarEvent interval : entry.getValue()) {
                        result.add(interval);
                    }
                }
                else if (entry.getKey().start > target.end) {
                    break;
                }
            }
            
            // Unlike stab, both sides may be searched, since a target range can reach across the
            // center.
            if (target.start < center && leftNode != null) {
                result.addAll(leftNode.query(target));
            }
            if (target.end > center && rightNode != null) {
                result.addAll(rightNode.query(target));
            }
            return result;
        }
        
        IntervalNode getLeft() {
            return leftNode;
        }
        
        IntervalNode getRight() {
            return rightNode;
        }
        
        // Used in structure building
        Long getMedian(final SortedSet<Long> set) {
            int i = 0;
            // Walks the sorted set to index size/2, so with an even count it takes the upper of
            // the two middle values.
            final int middle = set.size()/2;
            for (final Long point : set) {
                if (i == middle) {
                    return point;
                }
                i++;
            }
            return null;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append(center + ": ");
            for (final Map.Entry<CalendarEvent, List<CalendarEvent>> entry : intervals.entrySet()) {
                sb.append("[" + entry.getKey().start + "," + entry.getKey().end + "]" + ":{");
                for (final CalendarEvent interval : entry.getValue()) {
                    sb.append("(" + interval.start + "," + interval.end+","+interval.type + ")");
                }             
                sb.append("} ");
            }
            return sb.toString();
        }
    }
    
    public static class IntervalTree implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Replaced only by build(), so events added later are invisible to getIntervals until
         * build runs.
         */
        private IntervalNode head;
        /**
         * One event per start time, used by floor and ceiling and updated at once by
         * addOrUpdateInterval.
         */
        private NavigableMap<Long,CalendarEvent> nextPrevList;
        /**
         * One event per start/end range; this is the source that build() turns into head.
         */
        private NavigableSet<CalendarEvent> intervalList;
        /**
         * Number of intervals at the last build, which can lag behind listSize().
         */
        private int size;

        public IntervalTree() {
            // An empty root node, so queries return empty results before the first build.
            head =  new IntervalNode();
            intervalList = new TreeSet<>();
            nextPrevList = new TreeMap<>();
            size = 0;
        }
        public IntervalTree(List<CalendarEvent> intervalList) {
            final ArrayList<CalendarEvent> intervals = new ArrayList<>();
            for (CalendarEvent event: intervalList) {
                intervals.add(event);
            }
            head = new IntervalNode(intervals);
            // The field is seeded with the whole list, so the calls below find each range already
            // present and can only swap in an event with a smaller type; head, however, was built
            // from the unfiltered list.
            this.intervalList = new TreeSet<>(intervalList);
            this.intervalList.addAll(intervalList);
            nextPrevList = new TreeMap<>();
            // intervalList here is the parameter, which shadows the field; this loop is what fills
            // nextPrevList.
            for (CalendarEvent event: intervalList) {
                addOrUpdateInterval(event);
            }
            // Also the parameter's size, so events sharing a range are all counted and this can
            // exceed listSize().
            size = intervalList.size();
        }

        public List<String> get(long stampTime) {
            final SortedSet<CalendarEvent> intervals = getIntervals(stampTime);
            final List<String> result = new ArrayList<>();
            for (final CalendarEvent interval : intervals) {
                // Types come out in the result set's order, with later starts first.
                result.add(interval.type);
            }
            return result;
        }

        public SortedSet<CalendarEvent> getIntervals(long stampTime) {
            return head.stab(stampTime);
        }
        
        public List<String> get(long startTime, long endTime) {
            final SortedSet<CalendarEvent> intervals = getIntervals(startTime, endTime);
            final List<String> result = new ArrayList<>();
            for (final CalendarEvent interval : intervals) {
                result.add(interval.type);
            }
            return result;
        }

        public SortedSet<CalendarEvent> getIntervals(long startTime, long endTime) {
            // The null type becomes "untitled", which query ignores because it compares only
            // ranges.
            return head.query(new CalendarEvent(startTime, endTime,null));
        }
        
        /*
            Keep one event per start (shortest, then smallest type)
            and one event per interval (smallest type)
         */
        public void addOrUpdateInterval(CalendarEvent interval) {
            // For start 10 holding [10,20) "b", adding [10,15) "z" replaces it as shorter, and
            // then adding [10,15) "a" replaces that on the type tie-break.
            if ( nextPrevList.containsKey(interval.start)){
                CalendarEvent allreadyAddedEvent = nextPrevList.get(interval.start);
                if (Long.compare(interval.end, allreadyAddedEvent.end) < 0){
                    nextPrevList.put(interval.start, interval);
                }
                else if (Long.compare(interval.end, allreadyAddedEvent.end) == 0 &&
                        interval.type.compareTo(allreadyAddedEvent.type)<0){
                    nextPrevList.put(interval.start, interval);
                }
            }else{
                nextPrevList.put(interval.start, interval);
            }
            // contains matches on start and end only; floor then returns the stored event with
            // that same range, since it is equal under compareTo.
            if (intervalList.contains(interval)){
                CalendarEvent allreadyAddedEvent = intervalList.floor(interval);
                if ( interval.type.compareTo(allreadyAddedEvent.type)<0){
                    // Removal comes first because TreeSet.add keeps an existing equal element
                    // rather than replacing it.
                    intervalList.remove(allreadyAddedEvent);
                    intervalList.add(interval);
                }
            }else{
                intervalList.add(interval);
            }
        }
        
        public void addOrUpdateInterval(long startTime, long endTime,String data) {
            addOrUpdateInterval(new CalendarEvent(startTime, endTime,data));
        }
        
         /*
            Rebuild tree
         */
        public void build() {
            // An empty list leaves the old head and size in place.
            if (intervalList.size() > 0) {
                final ArrayList<CalendarEvent> intervals = new ArrayList<>();
                for (final CalendarEvent event: intervalList) {
                    intervals.add(event);
                }
                head = new IntervalNode(intervals);
                size = intervalList.size();
            }
        }
        public int currentSize() {
            return size;
        }
        public int listSize() {
            return intervalList.size();
        }
        
        @Override
        public String toString() {
            return nodeString(head,0);
        }
        
        private String nodeString(final IntervalNode node, final int level) {
            // Prints nodes in preorder, one tab of indent per depth, each node before its left and
            // then its right subtree.
            if (node == null) return "";
            
            final StringBuffer sb = new StringBuffer();
            for (int i=0;i<level;i++)
                sb.append("\t");
            
            sb.append(node+"\n");

            sb.append(nodeString(node.getLeft(),level+1));
            sb.append(nodeString(node.getRight(),level+1));

            return sb.toString();
        }

        public CalendarEvent floor(long timestamp) {
            // Returns the stored event with the greatest start at or before timestamp, wherever it
            // ends; null when no event starts that early.
            Map.Entry<Long, CalendarEvent> floorEntry = nextPrevList.floorEntry(timestamp);
            return (floorEntry == null) ? null : floorEntry.getValue();
        }

        public  CalendarEvent ceiling(long timestamp) {
            // Returns the stored event with the smallest start at or after timestamp, or null.
            Map.Entry<Long, CalendarEvent> ceilingEntry = nextPrevList.ceilingEntry(timestamp);
            return (ceilingEntry == null) ? null : ceilingEntry.getValue();
        }
    }

    public static CalendarEvents initializeFromBinary(DRDataInputStream dis, DRTimeUnit timeUnit) throws IOException {
        Map<String, IntervalTree> eventsBySeriesId = new HashMap<>();
        // Stream layout: a date format string and an event count, then for each event a raw date,
        // type, series id and duration string, read in that order.
        String dateFormat = dis.readString();
        int count = dis.readInt();
        for (int i = 0; i < count; i++){
            long start = TimeUtils.toMilliseconds(dis.readLong(), dateFormat);
            String type = dis.readString();
            String seriesId = dis.readString();
            String durationPython = dis.readString();
            // Splits the duration at T into date and time parts: "P1DT2H" gives ["P1D", "2H"],
            // "PT30M" gives ["P", "30M"], "P2D" gives ["P2D"], and an empty string gives [""],
            // which keeps the defaults below.
            String [] durationAndPeriod = durationPython.split("T");
            Period period = Period.ZERO;
            Duration duration = getDeafultDuration(timeUnit);
            if (!durationAndPeriod[0].isEmpty()) {
                if (durationAndPeriod.length == 1) { // date part only
                    period = Period.parse(durationAndPeriod[0]);
                    duration = Duration.ZERO;
                } else if (durationAndPeriod.length == 2) { // date and time parts
                    // A lone "P" has no date fields, so it maps to zero instead of being parsed.
                    period = durationAndPeriod[0].equals("P") ? Period.ZERO: Period.parse(durationAndPeriod[0]);
                    duration = Duration.parse("PT" + durationAndPeriod[1]);
                }
            }
            // Years count as 365 days and months as 30, so "P1DT2H" adds 2 hours plus 1 day,
            // 93,600,000 ms in all; other split lengths keep the default duration.
            long end = start + duration.toMillis() + TimeUnit.DAYS.toMillis(period.getYears()*365+period.getMonths()*30+period.getDays());
            CalendarEvent calendarEvent = new CalendarEvent(start, end, type);

            // Events are only added here; the CalendarEvents constructor builds each tree.
            if (eventsBySeriesId.containsKey(seriesId)) {
                eventsBySeriesId.get(seriesId).addOrUpdateInterval(calendarEvent);
            } else {
                IntervalTree events = new IntervalTree();
                events.addOrUpdateInterval(calendarEvent);
                eventsBySeriesId.put(seriesId, events);
            }
        }
        return new CalendarEvents(eventsBySeriesId);
    }

    public static CalendarEvents initializeFromParams(Calendar params, DRTimeUnit timeUnit, boolean isSeriesIdNumeric) {
        Map<String, IntervalTree> eventsBySeriesId = new HashMap<>();
        int count = params.size();
        // Returns before reading the date format when there are no events.
        if (count == 0) return new CalendarEvents(eventsBySeriesId);
        String dateFormat = params.getDatetimeFormat();
        for (int i = 0; i < count; i++){
            long eventDate = params.eventDates[i];
            String type = params.eventTypes[i];
            long start = TimeUtils.toMilliseconds(eventDate, dateFormat);
            // Without series ids, every event lands in the empty-id series, which the constructor
            // shares with all series.
            String seriesId = params.eventCsd != null? params.eventCsd[i] : "";
            if (!seriesId.isEmpty() && isSeriesIdNumeric) {
                // Numeric ids are normalized, so "42" becomes "42.0"; an id that is not a plain
                // integer makes parseInt throw NumberFormatException.
                seriesId = Integer.parseInt(seriesId) + ".0";
            }
            // Without durations, the empty string yields the default duration for the time unit.
            String durationPython = params.eventDurations != null ? params.eventDurations[i] : "";
            String [] durationAndPeriod = durationPython.split("T");
            Period period = Period.ZERO;
            Duration duration = getDeafultDuration(timeUnit);
            if (!durationAndPeriod[0].isEmpty()) {
                if (durationAndPeriod.length == 1) { // date part only
                    period = Period.parse(durationAndPeriod[0]);
                    duration = Duration.ZERO;
                } else if (durationAndPeriod.length == 2) { // date and time parts
                    period = durationAndPeriod[0].equals("P") ? Period.ZERO: Period.parse(durationAndPeriod[0]);
                    duration = Duration.parse("PT" + durationAndPeriod[1]);
                }
            }
            // Same end computation as in initializeFromBinary.
            long end = start + duration.toMillis() + TimeUnit.DAYS.toMillis(period.getYears()*365+period.getMonths()*30+period.getDays());
            CalendarEvent calendarEvent = new CalendarEvent(start, end, type);

            if (eventsBySeriesId.containsKey(seriesId)) {
                eventsBySeriesId.get(seriesId).addOrUpdateInterval(calendarEvent);
            } else {
                IntervalTree events = new IntervalTree();
                events.addOrUpdateInterval(calendarEvent);
                eventsBySeriesId.put(seriesId, events);
            }
        }
        return new CalendarEvents(eventsBySeriesId);
    }

    /**
     * An event without a duration lasts 1 ms for sub-day time units and one day otherwise, so a
     * daily event covers exactly its own day.
     */
    private static Duration getDeafultDuration(DRTimeUnit timeUnit) {
        switch (timeUnit){
            case HOUR:
            case MINUTE:
            case SECOND:
            case MILLISECOND:
                return Duration.ofMillis(1);
            default: return Duration.ofDays(1);
        }
    }

    public CalendarEvents(Map<String, IntervalTree> eventsBySeriesId) {
        // Each event of the empty-id series is merged into every other series through
        // addOrUpdateInterval, so its dedup rules apply; this must happen before build, since
        // adding does not update the tree.
        if (eventsBySeriesId.containsKey("")) {
            for (CalendarEvent event : eventsBySeriesId.get("").intervalList) {
                for (String seriesId : eventsBySeriesId.keySet()) {
                    if (!seriesId.isEmpty()) {
                        eventsBySeriesId.get(seriesId).addOrUpdateInterval(event);
                    }
                }
            }
        }
        // Keeps the caller's map itself, whose trees were changed above.
        this.eventsBySeriesId = eventsBySeriesId;

        // The empty-id tree is built too, so it can serve as the fallback in getEvents.
        eventsBySeriesId.forEach((seriesId, intervalTree) -> intervalTree.build());
    }

    private Map<String, IntervalTree> eventsBySeriesId;

    IntervalTree getEvents(String seriesId){
        // Unknown ids fall back to the empty-id series; with neither present, a fresh empty tree
        // is returned, whose queries give empty results and whose floor and ceiling give null.
        IntervalTree navigableSet = eventsBySeriesId.containsKey(seriesId) ? eventsBySeriesId.get(seriesId) : eventsBySeriesId.get("");
        return navigableSet ==null ? new IntervalTree() : navigableSet;
    }
    public CalendarEvent getEvent(String seriesId, long timestamp){
        // using interval tree
        final IntervalTree events = getEvents(seriesId);
        final SortedSet<CalendarEvent> results = events.getIntervals(timestamp);
        // first() is the covering event with the latest start, the shortest on a tie; null when
        // nothing covers timestamp.
        return  results.isEmpty() ? null : results.first();
    }

    public boolean hasEvent(String seriesId, long timestamp){
        return getEvent(seriesId, timestamp) != null;
    }

    public CalendarEvent getPreviousEvent(String seriesId, long timestamp){
        // using interval tree
        final IntervalTree events = getEvents(seriesId);
        final SortedSet<CalendarEvent> results = events.getIntervals(timestamp);
        final CalendarEvent result;
        if (results.isEmpty()){
            // With no covering event, falls back to the event with the greatest start at or before
            // timestamp.
            result = events.floor(timestamp);
        }else{
            result = results.first();
        }
        return result;
    }

    public CalendarEvent getNextEvent(String seriesId, long timestamp){
        // using interval tree
        final IntervalTree events = getEvents(seriesId);
        final SortedSet<CalendarEvent> results = events.getIntervals(timestamp);
        final CalendarEvent result;
        if (results.isEmpty()){
            // With no covering event, falls back to the event with the smallest start at or after
            // timestamp.
            result = events.ceiling(timestamp);
        }else{
            result = results.first();
        }
        return result;
    }

    public CalendarEvent getPreviousEventButNotCurrent(String seriesId, long timestamp) {
        // using interval tree
        final IntervalTree events = getEvents(seriesId);
        // Skips the covering check and goes straight to the start-keyed map, so an event starting
        // at or before timestamp is returned even if it still covers it.
        return events.floor(timestamp);
    }

    public CalendarEvent getNextEventButNotCurrent(String seriesId, long timestamp) {
        // using interval tree
        final IntervalTree events = getEvents(seriesId);
        // Uses only the start-keyed map, so an event starting exactly at timestamp is returned.
        return events.ceiling(timestamp);
    }

}

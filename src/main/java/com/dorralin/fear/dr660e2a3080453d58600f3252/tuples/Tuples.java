/*
 * Groups small named pairs built on Tuple, each giving its two items typed getters: a count with a
 * time unit, a timestamp with a string key that can be sorted, a row to score with the row it came
 * from, and a window given by end and start offsets in a time unit. The duration methods scale a
 * count by the unit's approx() value.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.tuples;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;

import java.io.Serializable;

public class Tuples implements Serializable{
    public static class TimeDelta extends Tuple<Integer, DRTimeUnit> {

        public TimeDelta(final Integer unitCount, final DRTimeUnit timeUnit) {
            super(unitCount, timeUnit);
        }

        public Integer getUnitCount() {
            return this.getFirstItem();
        }
        public DRTimeUnit getTimeUnit() {
            return this.getSecondItem();
        }

        public long getApproxDuration(){
            // Count times the unit's approx() value, so 3 units of a unit whose approx() is 60000
            // give 180000.
            return this.getUnitCount() * this.getTimeUnit().approx();
        }
    }

    public static class TimestampToStringKey extends Tuple<Long, String> implements Comparable<TimestampToStringKey> {

        public TimestampToStringKey(final Long timestamp, final String seriesKey) {
            super(timestamp, seriesKey);
        }

        public Long getTimestamp() {
            return this.getFirstItem();
        }
        public String getStringKey() {
            return this.getSecondItem();
        }

        @Override
        public int compareTo(TimestampToStringKey other) {
            // Orders by timestamp first and returns only the sign of the difference, so a long gap
            // is not truncated to an int; 1000 against 2000 gives -1.
            long res = this.getTimestamp() - other.getTimestamp();
            if (res != 0)
                return (res > 0) ? 1 : -1;
            // Equal timestamps fall back to string order of the keys, so pairs with the same time
            // still sort in a fixed order.
            return this.getStringKey().compareTo(other.getStringKey());
        }
    }

    public static class RowToScoreToOriginRow extends Tuple<BaseDataStructure, BaseDataStructure> {
        public RowToScoreToOriginRow(BaseDataStructure rowToScore, BaseDataStructure originRow) {
            super(rowToScore, originRow);
        }

        public BaseDataStructure getRowToScore() {
            return this.getFirstItem();
        }

        public BaseDataStructure getOriginRow() {
            return this.getSecondItem();
        }
    }

    /**
     * The constructor takes end before start, matching first and second item order.
     */
    public static class FDW extends Tuple<Integer, Integer> {
        private final DRTimeUnit unit;

        public FDW(Integer end, Integer start, DRTimeUnit unit) {
            super(end, start);
            this.unit = unit;
        }

        public Integer getEnd() {
            return this.getFirstItem();
        }

        public Integer getStart() {
            return this.getSecondItem();
        }

        public int getSize() {
            // Start minus end, so start 10 and end 3 give a window of 7 units.
            return this.getStart() - this.getEnd();
        }

        public long getSizeInMilliseconds() {
            // Size times the unit's approx() value; the int size is widened to long for the
            // product.
            return getSize() * unit.approx();
        }

        public DRTimeUnit getUnit() {
            return this.unit;
        }
    }
}

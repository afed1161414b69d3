/*
 * Defines small typed pairs on top of the generic Tuple. Each class stores its two values as the
 * tuple's first and second item and adds named getters that map to those positions.
 * TimestampToStringKey also defines an ordering. TimeStep derives an approximate duration from its
 * two parts.
 */
package com.dorralin.fear.tuples;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.tuple.Tuple;

import java.io.Serializable;

public class Tuples implements Serializable {
    public static class TimeStep extends Tuple<Integer, DRTimeUnit> {
        public TimeStep(Integer unitCount, DRTimeUnit timeUnit) {
            super(unitCount, timeUnit);
        }

        public Integer getUnitCount() {
            return getFirstItem();
        }

        public DRTimeUnit getTimeUnit() {
            return getSecondItem();
        }

        /**
         * Multiplies the unboxed unit count by the unit's approx() value. For example, 3 units of
         * a unit whose approx() is 1000 give 3000. A null unit count throws NullPointerException
         * on unboxing.
         */
        public long getApproxDuration() {
            return getUnitCount() * getTimeUnit().approx();
        }
    }

    public static class TimestampToStringKey extends Tuple<Long, String> implements Comparable<TimestampToStringKey> {
        public TimestampToStringKey(Long timestamp, String seriesKey) {
            super(timestamp, seriesKey);
        }

        public Long getTimestamp() {
            return getFirstItem();
        }

        public String getStringKey() {
            return getSecondItem();
        }

        @Override
        public int compareTo(TimestampToStringKey other) {
            long res = getTimestamp() - other.getTimestamp();
            if (res != 0L) {
                return res > 0L ? 1 : -1;
            }
            return getStringKey().compareTo(other.getStringKey());
        }
    }

    public static class RowToScoreToOriginRow extends Tuple<BaseDataStructure, BaseDataStructure> {
        public RowToScoreToOriginRow(BaseDataStructure rowToScore, BaseDataStructure originRow) {
            super(rowToScore, originRow);
        }

        public BaseDataStructure getRowToScore() {
            return getFirstItem();
        }

        public BaseDataStructure getOriginRow() {
            return getSecondItem();
        }
    }

    public static class FDW extends Tuple<Integer, Integer> {

        /**
         * The argument order is end then start, so end is stored as the first item and start as
         * the second.
         */
        public FDW(Integer end, Integer start) {
            super(end, start);
        }

        public Integer getEnd() {
            return getFirstItem();
        }

        public Integer getStart() {
            return getSecondItem();
        }
    }
}

/*
 * Holds small pair classes built on Tuple, each naming its first and second item with domain
 * getters. Some add derived values: a count of time units with an approximate duration, a
 * timestamp-and-key pair ordered by timestamp and then key, a pair of BaseDataStructure rows, and
 * a window with end, start and a unit.
 */
package com.dorralin.fear.v1_4_26.tuples;

import com.dorralin.common.v1_4_26.BaseDataStructure;
import com.dorralin.common.v1_4_26.time.DRTimeUnit;
import com.dorralin.common.v1_4_26.tuple.Tuple;

import java.io.Serializable;

public class Tuples implements Serializable {
	public static class TimeDelta extends Tuple<Integer, DRTimeUnit> {
		public TimeDelta(Integer unitCount, DRTimeUnit timeUnit) {
			super(unitCount, timeUnit);
		}

		public Integer getUnitCount() {
			return super.getFirstItem();
		}

		public DRTimeUnit getTimeUnit() {
			return super.getSecondItem();
		}

		/**
		 * Multiplies the unboxed count by the unit's approx() value, so 3 units whose approx() is
		 * 60000 give 180000; a null count or unit throws NullPointerException.
		 */
		public long getApproxDuration() {
			return this.getUnitCount() * this.getTimeUnit().approx();
		}
	}

	public static class TimestampToStringKey extends Tuple<Long, String> implements Comparable<TimestampToStringKey> {
		public TimestampToStringKey(Long timestamp, String seriesKey) {
			super(timestamp, seriesKey);
		}

		public Long getTimestamp() {
			return super.getFirstItem();
		}

		public String getStringKey() {
			return super.getSecondItem();
		}

		@Override
		public int compareTo(TimestampToStringKey o) {
			// The long difference can't be returned as an int, so only its sign is kept as 1 or
			// -1.
			long res = getTimestamp() - o.getTimestamp();
			if (res != 0) {
				return res > 0 ? 1 : -1;
			} else {
				// Equal timestamps fall back to String ordering of the keys, so at timestamp 5 the
				// key "a" sorts before "b".
				return getStringKey().compareTo(o.getStringKey());
			}
		}
	}

	public static class RowToScoreToOriginRow extends Tuple<BaseDataStructure, BaseDataStructure> {
		public RowToScoreToOriginRow(BaseDataStructure rowToScore, BaseDataStructure originRow) {
			super(rowToScore, originRow);
		}

		public BaseDataStructure getRowToScore() {
			return super.getFirstItem();
		}

		public BaseDataStructure getOriginRow() {
			return super.getSecondItem();
		}
	}

	public static class FDW extends Tuple<Integer, Integer> {
		private final DRTimeUnit unit;

		/**
		 * End is stored as the first item and start as the second, matching the argument order
		 * rather than start-then-end.
		 */
		public FDW(Integer end, Integer start, DRTimeUnit unit) {
			super(end, start);
			this.unit = unit;
		}

		public Integer getEnd() {
			return super.getFirstItem();
		}

		public Integer getStart() {
			return super.getSecondItem();
		}

		public int getSize() {
			// Size is start minus end, so start 10 and end 3 give 7, and start 3 with end 10 gives
			// -7.
			return getStart() - getEnd();
		}

		public long getSizeInMilliseconds() {
			// Scales the size by the unit's approx() value, so a size of 7 with approx() 1000
			// gives 7000.
			return getSize() * unit.approx();
		}

		public DRTimeUnit getUnit() {
			return unit;
		}
	}

}

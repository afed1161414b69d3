/*
 * Parameters for the NAIVE execution: a list of periods, a tolerance, an intramonth method, flag
 * extraction, a special-event removal policy with its rare-event cutoff, and a fallback flag.
 * Three constructors chain into the full one, filling defaults, while the four-argument form sets
 * its own fields and leaves periods null. getExecution returns NAIVE whichever constructor was
 * used.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.util.Collections;
import java.util.List;

public class NaiveExecutionParams extends ExecutionParams {
  private static final long serialVersionUID = 1L;
  /**
   * Tolerance filled in by the constructor that takes neither a tolerance nor an intramonth
   * method.
   */
  private static final double DEFAULT_TOLERANCE = 0.005;
  private final List<Tuples.TimeDelta> periods;
  private final boolean extractFlags;
  private final double tolerance;
  private final INTRAMONTH_METHOD intramonthMethod;
  private final REMOVE_SPECIAL_EVENTS remove_special_events;
  private final double rareEventCutoff;
  private final boolean hasFallbackToSimpleNaive;

  public enum INTRAMONTH_METHOD {
    WEEKNUM_WEEKDAY_END,
    WEEKNUM_WEEKDAY_START;

    /**
     * An empty string maps to null; any other text goes to valueOf, which throws
     * IllegalArgumentException unless it matches a constant name exactly, case included.
     */
    public static INTRAMONTH_METHOD getEnum(String value) {
      return value.isEmpty() ? null : valueOf(value);
    }
  }

  public enum REMOVE_SPECIAL_EVENTS {
    ALWAYS,
    NEVER,
    IF_RARE;

    /**
     * Same parsing rule as INTRAMONTH_METHOD: an empty string gives null, otherwise the exact
     * constant name is required.
     */
    public static REMOVE_SPECIAL_EVENTS getEnum(String value) {
      return value.isEmpty() ? null : valueOf(value);
    }
  }

  public NaiveExecutionParams(
      String name,
      List<Tuples.TimeDelta> periods,
      double tolerance,
      INTRAMONTH_METHOD intramonth_method,
      boolean extractFlags,
      REMOVE_SPECIAL_EVENTS remove_special_events,
      double rareEventCutoff,
      boolean hasFallbackToSimpleNaive) {
    super(name);
    this.periods = periods;
    this.extractFlags = extractFlags;
    this.tolerance = tolerance;
    this.intramonthMethod = intramonth_method;
    this.remove_special_events = remove_special_events;
    this.rareEventCutoff = rareEventCutoff;
    this.hasFallbackToSimpleNaive = hasFallbackToSimpleNaive;
  }

  /**
   * Wraps one period quantity and unit as a one-element immutable list and always sets the
   * fallback flag to false.
   */
  public NaiveExecutionParams(
      String name,
      int periodQty,
      DRTimeUnit periodUnit,
      double tolerance,
      INTRAMONTH_METHOD intramonth_method,
      boolean extractFlags,
      REMOVE_SPECIAL_EVENTS remove_special_events,
      double rareEventCutoff) {
    this(
        name,
        Collections.singletonList(new Tuples.TimeDelta(periodQty, periodUnit)),
        tolerance,
        intramonth_method,
        extractFlags,
        remove_special_events,
        rareEventCutoff,
        false);
  }

  /**
   * Uses the default tolerance and no intramonth method.
   */
  public NaiveExecutionParams(
      String name,
      List<Tuples.TimeDelta> periods,
      boolean extractFlags,
      REMOVE_SPECIAL_EVENTS remove_special_events,
      double rareEventCutoff,
      boolean hasFallbackToSimpleNaive) {
    this(
        name,
        periods,
        DEFAULT_TOLERANCE,
        null,
        extractFlags,
        remove_special_events,
        rareEventCutoff,
        hasFallbackToSimpleNaive);
  }

  /**
   * Builds parameters with no periods: periods is null, tolerance 0, no intramonth method and no
   * fallback.
   */
  public NaiveExecutionParams(
      String name,
      boolean extractFlags,
      REMOVE_SPECIAL_EVENTS remove_special_events,
      double rareEventCutoff) {
    super(name);
    this.tolerance = 0;
    this.periods = null;
    this.extractFlags = extractFlags;
    this.intramonthMethod = null;
    this.remove_special_events = remove_special_events;
    this.rareEventCutoff = rareEventCutoff;
    this.hasFallbackToSimpleNaive = false;
  }

  public boolean hasFallbackToSimpleNaive() {
    return hasFallbackToSimpleNaive;
  }

  /**
   * Null when built by the four-argument constructor, so callers must handle a missing period
   * list.
   */
  public List<Tuples.TimeDelta> getPeriods() {
    return periods;
  }

  public boolean isExtractFlags() {
    return extractFlags;
  }

  public double getRareEventCutoff() {
    return rareEventCutoff;
  }

  @Override
  public Execution getExecution() {
    return Execution.NAIVE;
  }

  public double getTolerance() {
    return tolerance;
  }

  public INTRAMONTH_METHOD getIntramonthMethod() {
    return intramonthMethod;
  }

  public REMOVE_SPECIAL_EVENTS getRemoveSpecialEvents() {
    return remove_special_events;
  }
}

/*
 * Settings for the NAIVE execution. It extends ExecutionParams directly and fixes its Execution
 * rather than storing one. It keeps a list of TimeDelta periods, a tolerance, an optional
 * intramonth method, a flag-extraction switch and a special-event rule. The constructors that take
 * one quantity and unit wrap them in a one-element list and pass it to the main constructor, and
 * the shorter forms fill in DEFAULT_TOLERANCE and a null intramonth method. The two enums turn
 * strings into constants and treat an empty string as "not set".
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.common.dr644ff679e57fcdc685b5e46e.time.DRTimeUnit;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.ExecutionParams;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.tuples.Tuples.TimeDelta;

import java.util.Collections;
import java.util.List;

public class NaiveExecutionParams extends ExecutionParams {

  private static final long serialVersionUID = 1L;
  private final List<TimeDelta> periods;
  private final boolean extractFlags;
  private final double tolerance;
  private final INTRAMONTH_METHOD intramonthMethod;
  /**
   * Tolerance used by every constructor that does not take one explicitly; the period-less
   * constructor uses 0 instead.
   */
  private static final double DEFAULT_TOLERANCE = 0.005;
  private final REMOVE_SPECIAL_EVENTS remove_special_events;

  public enum INTRAMONTH_METHOD {
    WEEKNUM_WEEKDAY_END, WEEKNUM_WEEKDAY_START;
    /**
     * An empty string maps to null. Any other value must match a constant name exactly, or valueOf
     * throws IllegalArgumentException. A null argument throws NullPointerException from isEmpty.
     */
    public static INTRAMONTH_METHOD getEnum(String value) {
      return value.isEmpty() ? null : INTRAMONTH_METHOD.valueOf(value);
    }
  }

  ;

  public enum REMOVE_SPECIAL_EVENTS {
    ALWAYS, NEVER, IF_RARE;

    /**
     * Same mapping as INTRAMONTH_METHOD.getEnum: an empty string gives null, and an unknown name
     * throws IllegalArgumentException.
     */
    public static REMOVE_SPECIAL_EVENTS getEnum(String value) {
      return value.isEmpty() ? null : REMOVE_SPECIAL_EVENTS.valueOf(value);
    }
  }

  ;

  /**
   * The main constructor, which the other list-based forms call. The periods list is stored by
   * reference, so later changes the caller makes to it show through getPeriods.
   */
  public NaiveExecutionParams(String name,
                              List<TimeDelta> periods,
                              double tolerance,
                              INTRAMONTH_METHOD intramonth_method,
                              boolean extractFlags,
                              REMOVE_SPECIAL_EVENTS remove_special_events) {
    super(name);
    this.periods = periods;
    this.extractFlags = extractFlags;
    this.tolerance = tolerance;
    this.intramonthMethod = intramonth_method;
    this.remove_special_events = remove_special_events;
  }

  public NaiveExecutionParams(String name,
                              int periodQty,
                              DRTimeUnit periodUnit,
                              double tolerance,
                              INTRAMONTH_METHOD intramonth_method,
                              boolean extractFlags,
                              REMOVE_SPECIAL_EVENTS remove_special_events) {
    // Collections.singletonList gives an immutable one-element list; for example, a quantity of 7
    // with some unit becomes a list holding one TimeDelta(7, unit).
    this(name, Collections.singletonList(new TimeDelta(periodQty, periodUnit)),
        tolerance,
        intramonth_method,
        extractFlags,
        remove_special_events);
  }

  /**
   * Shortcut form: one period, DEFAULT_TOLERANCE of 0.005, no intramonth method, and ALWAYS as the
   * special-event rule.
   */
  public NaiveExecutionParams(String name, int periodQty, DRTimeUnit periodUnit, boolean extractFlags) {
    this(name, Collections.singletonList(new TimeDelta(periodQty, periodUnit)), DEFAULT_TOLERANCE,
        null, extractFlags, REMOVE_SPECIAL_EVENTS.ALWAYS);
  }

  public NaiveExecutionParams(String name,
                              List<TimeDelta> periods,
                              boolean extractFlags,
                              REMOVE_SPECIAL_EVENTS remove_special_events) {
    this(name, periods, DEFAULT_TOLERANCE, null, extractFlags, remove_special_events);
  }

  /**
   * Period-less form: periods is null and tolerance is 0, so anything reading getPeriods from such
   * an instance must handle null.
   */
  public NaiveExecutionParams(String name, boolean extractFlags, REMOVE_SPECIAL_EVENTS remove_special_events) {
    super(name);
    this.tolerance = 0;
    this.periods = null;
    this.extractFlags = extractFlags;
    this.intramonthMethod = null;
    this.remove_special_events = remove_special_events;
  }

  /**
   * Builds a new instance from the arguments alone and reads no field of this instance. The
   * tolerance is DEFAULT_TOLERANCE and the intramonth method is null.
   */
  public NaiveExecutionParams asNaiveParams(String name,
                                            int periodQty,
                                            DRTimeUnit periodicityUnit,
                                            boolean extractFalgs,
                                            REMOVE_SPECIAL_EVENTS remove_special_events) {
    return new NaiveExecutionParams(name, periodQty, periodicityUnit, DEFAULT_TOLERANCE, null, extractFalgs,
        remove_special_events);
  }

  public List<TimeDelta> getPeriods() {
    return periods;
  }

  public boolean isExtractFlags() {
    return extractFlags;
  }

  /**
   * The execution is not stored; it is always NAIVE.
   */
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

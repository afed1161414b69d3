/*
 * Settings for a seasonal-difference execution: a period, a first-season replacement switch, an
 * optional fractional tolerance and a time step. getToleranceInMiliseconds derives the tolerance
 * either from the time step or from the period scaled by the tolerance.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.tuples.Tuples.TimeDelta;

public class SeasonalDiffExecutionParams extends SimpleExecutionParams {

  private static final long serialVersionUID = 1L;
  private final TimeDelta period;
  boolean firstSeasonalReplacement;
  private final Double tolerance;
  private final TimeDelta timeStep;

  public SeasonalDiffExecutionParams(String name,
                                     Execution execution,
                                     TimeDelta period,
                                     boolean firstSeasonalReplacement,
                                     Double tolerance,
                                     TimeDelta timeStep) {
    super(name, execution);
    this.period = period;
    this.firstSeasonalReplacement = firstSeasonalReplacement;
    this.tolerance = tolerance;
    this.timeStep = timeStep;
  }

  public TimeDelta getPeriod() {
    return period;
  }

  public boolean getFirstSeasonalReplacement() {
    return firstSeasonalReplacement;
  }

  /**
   * With no tolerance, this returns timeStep's approximate duration, so timeStep must be non-null
   * in that case. Otherwise it multiplies the period quantity by its unit's approx() and by the
   * tolerance, then truncates to long. For example, quantity 7, approx 86,400,000 and tolerance
   * 0.1 give 60,480,000.
   */
  public long getToleranceInMiliseconds() {
    if (tolerance == null) {
      return timeStep.getApproxDuration();
    }
    return (long) (period.getFirstItem() * period.getSecondItem().approx() * tolerance);
  }
}

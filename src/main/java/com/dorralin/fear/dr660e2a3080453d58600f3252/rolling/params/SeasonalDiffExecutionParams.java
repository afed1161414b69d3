/*
 * Parameters for a seasonal difference: a period, a first-seasonal-replacement flag, an optional
 * relative tolerance and a time step. getToleranceInMiliseconds turns these into an absolute
 * tolerance in milliseconds.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

public class SeasonalDiffExecutionParams extends SimpleExecutionParams {
  private static final long serialVersionUID = 1L;
  private final Tuples.TimeDelta period;
  boolean firstSeasonalReplacement;
  private final Double tolerance;
  private final Tuples.TimeDelta timeStep;

  public SeasonalDiffExecutionParams(
      String name,
      Execution execution,
      Tuples.TimeDelta period,
      boolean firstSeasonalReplacement,
      Double tolerance,
      Tuples.TimeDelta timeStep) {
    super(name, execution);
    this.period = period;
    this.firstSeasonalReplacement = firstSeasonalReplacement;
    this.tolerance = tolerance;
    this.timeStep = timeStep;
  }

  public Tuples.TimeDelta getPeriod() {
    return period;
  }

  public boolean getFirstSeasonalReplacement() {
    return firstSeasonalReplacement;
  }

  /**
   * With no tolerance, returns the time step's approximate duration. Otherwise it multiplies the
   * period quantity, the unit's approximate duration and the tolerance, then truncates to long;
   * for example, a period of 7 units with tolerance 0.1 gives 0.7 of one unit's duration. The time
   * step is read only when tolerance is null.
   */
  public long getToleranceInMiliseconds() {
    if (this.tolerance == null) return this.timeStep.getApproxDuration();

    return (long)
        (this.period.getFirstItem() * this.period.getSecondItem().approx() * this.tolerance);
  }
}

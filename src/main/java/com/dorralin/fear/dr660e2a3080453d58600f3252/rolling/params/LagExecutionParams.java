/*
 * Numeric parameters fixed to the LAG execution, with no weights, that also carry a lag size.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;

public class LagExecutionParams extends NumericExecutionParams {
  private static final long serialVersionUID = 1L;
  private final int qty;

  /**
   * Turns off both the log transform and flag extraction.
   */
  public LagExecutionParams(String name, int qty) {
    super(name, Execution.LAG, false, false, null);
    this.qty = qty;
  }

  public LagExecutionParams(String name, int qty, boolean logTransform, boolean extractFlags) {
    super(name, Execution.LAG, logTransform, extractFlags, null);
    this.qty = qty;
  }

  /**
   * Returns the qty given at construction.
   */
  public int lagSize() {
    return this.qty;
  }
}

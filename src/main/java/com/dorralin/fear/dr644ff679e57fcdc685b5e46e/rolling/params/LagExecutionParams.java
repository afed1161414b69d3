/*
 * Numeric settings for a lag execution, always tagged Execution.LAG with no weights, plus an
 * integer lag quantity.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;

public class LagExecutionParams extends NumericExecutionParams {

  private static final long serialVersionUID = 1L;
  private final int qty;

  public LagExecutionParams(String name, int qty) {
    // This short form also turns off log transform and flag extraction.
    super(name, Execution.LAG, false, false, null);
    this.qty = qty;
  }

  public LagExecutionParams(String name, int qty, boolean logTransform, boolean extractFlags) {
    super(name, Execution.LAG, logTransform, extractFlags, null);
    this.qty = qty;
  }

  /**
   * Returns qty exactly as given; it is not range-checked, so zero or negative values pass
   * through.
   */
  public int lagSize() {
    return qty;
  }
}

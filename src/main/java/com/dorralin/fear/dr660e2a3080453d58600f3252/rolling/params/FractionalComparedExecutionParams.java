/*
 * Execution parameters that store a compared string and a flag saying whether a comparable label
 * is present, on top of the name and execution from SimpleExecutionParams.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;

public class FractionalComparedExecutionParams extends SimpleExecutionParams {
  private static final long serialVersionUID = 1L;
  private final String comparedString;
  private final boolean isComparableLabelPresent;

  /**
   * The flag comes before the string in the argument order, the reverse of the field declarations.
   */
  public FractionalComparedExecutionParams(
      String name, Execution execution, boolean isComparableLabelPresent, String comparedString) {
    super(name, execution);
    this.isComparableLabelPresent = isComparableLabelPresent;
    this.comparedString = comparedString;
  }

  public boolean isComparableLabelPresent() {
    return isComparableLabelPresent;
  }

  public String getComparedString() {
    return comparedString;
  }
}

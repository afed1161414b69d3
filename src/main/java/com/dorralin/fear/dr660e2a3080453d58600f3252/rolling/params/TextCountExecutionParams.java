/*
 * Execution parameters that add one flag, isCharCounter, to the name and execution from
 * SimpleExecutionParams.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;

public class TextCountExecutionParams extends SimpleExecutionParams {
  private static final long serialVersionUID = 1L;
  private final boolean isCharCounter;

  public TextCountExecutionParams(String name, Execution execution, boolean isCharCounter) {
    super(name, execution);
    this.isCharCounter = isCharCounter;
  }

  public boolean isCharCounter() {
    return isCharCounter;
  }
}

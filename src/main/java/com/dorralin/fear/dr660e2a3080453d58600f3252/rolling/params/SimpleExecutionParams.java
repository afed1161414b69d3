/*
 * Base parameters that keep the execution chosen by the caller and return it from getExecution,
 * passing the name on to ExecutionParams; several parameter classes here extend it.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;

public class SimpleExecutionParams extends ExecutionParams {
  private static final long serialVersionUID = 1L;
  private final Execution execution;

  public SimpleExecutionParams(String name, Execution execution) {
    super(name);
    this.execution = execution;
  }

  @Override
  public Execution getExecution() {
    return execution;
  }
}

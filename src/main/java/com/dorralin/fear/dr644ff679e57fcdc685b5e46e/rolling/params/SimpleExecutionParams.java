/*
 * Base for parameter classes that pair a name, passed to ExecutionParams, with a caller-chosen
 * Execution returned unchanged by getExecution.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.ExecutionParams;

public class SimpleExecutionParams extends ExecutionParams {

  private static final long serialVersionUID = 1L;

  private final Execution execution;

  public SimpleExecutionParams(String name, Execution execution) {

    super(name);
    this.execution = execution;
  }

  public Execution getExecution() {
    return execution;
  }
}

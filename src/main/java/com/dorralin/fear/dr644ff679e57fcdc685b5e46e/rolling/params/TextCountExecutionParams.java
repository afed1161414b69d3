/*
 * Text-count settings: the inherited name and Execution plus one flag telling whether characters
 * are counted, fixed at construction.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;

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

/*
 * Holds the settings for a comparison execution: the inherited name and Execution, a boolean flag
 * and a comparison string, all fixed at construction and read through getters. The constructor
 * stores the flag and the string separately and does not check one against the other, so any
 * string, null included, is kept whatever the flag says.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;

public class FractionalComparedExecutionParams extends SimpleExecutionParams {

  private static final long serialVersionUID = 1L;
  private final String comparedString;
  private final boolean isComparableLabelPresent;

  public FractionalComparedExecutionParams(String name,
                                           Execution execution,
                                           boolean isComparableLabelPresent,
                                           String comparedString) {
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

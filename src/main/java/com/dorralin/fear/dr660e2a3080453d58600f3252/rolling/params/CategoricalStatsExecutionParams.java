/*
 * Execution parameters for categorical statistics that add a MostFrequentScheme choice to the name
 * and execution stored by SimpleExecutionParams.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;

public class CategoricalStatsExecutionParams extends SimpleExecutionParams {
  private static final long serialVersionUID = 1L;

  public enum MostFrequentScheme {
    NONE,
    LARGEST_INDEX,
    SORTED_ENCODING;
  }

  private MostFrequentScheme mostFrequentScheme;

  public CategoricalStatsExecutionParams(String name, Execution execution, MostFrequentScheme mostFrequentScheme) {
    super(name, execution);
    this.mostFrequentScheme = mostFrequentScheme;
  }

  /**
   * Uses NONE as the scheme when none is given.
   */
  public CategoricalStatsExecutionParams(String name, Execution execution) {
    this(name, execution, MostFrequentScheme.NONE);
  }

  public MostFrequentScheme getMostFrequentScheme() {
    return mostFrequentScheme;
  }
}

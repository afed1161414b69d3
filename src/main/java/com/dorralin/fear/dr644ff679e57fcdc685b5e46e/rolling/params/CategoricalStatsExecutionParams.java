/*
 * Holds the settings for a categorical-statistics execution: the name and Execution kept by
 * SimpleExecutionParams, plus a MostFrequentScheme value that callers read through
 * getMostFrequentScheme.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;

public class CategoricalStatsExecutionParams extends SimpleExecutionParams {

  private static final long serialVersionUID = 1L;
  private MostFrequentScheme mostFrequentScheme;

  public enum MostFrequentScheme {
    NONE, LARGEST_INDEX, SORTED_ENCODING
  }

  public CategoricalStatsExecutionParams(String name,
                                         Execution execution,
                                         MostFrequentScheme mostFrequentScheme) {
    super(name, execution);
    this.mostFrequentScheme = mostFrequentScheme;
  }

  /**
   * The two-argument form sets the scheme to NONE, so the getter returns null only if null is
   * passed to the three-argument constructor.
   */
  public CategoricalStatsExecutionParams(String name, Execution execution) {
    this(name, execution, MostFrequentScheme.NONE);
  }

  public MostFrequentScheme getMostFrequentScheme() {
    return mostFrequentScheme;
  }
}

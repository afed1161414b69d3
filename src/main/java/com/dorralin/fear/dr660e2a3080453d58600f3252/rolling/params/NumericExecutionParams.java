/*
 * Parameters for numeric executions: a log transform flag, a flag extraction flag, a one-character
 * output type and an optional source of row weights, on top of the name and execution from
 * SimpleExecutionParams.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;

public class NumericExecutionParams extends SimpleExecutionParams {
  private static final long serialVersionUID = 1L;
  private final boolean logTransform;
  private final boolean extractFlags;
  private final char outputType;
  private final WeightsToUse.Weights weights;

  /**
   * Uses 'N' as the output type when none is given.
   */
  public NumericExecutionParams(
      String name,
      Execution execution,
      boolean logTransform,
      boolean extractFlags,
      WeightsToUse.Weights weights) {
    this(name, execution, logTransform, extractFlags, 'N', weights);
  }

  public NumericExecutionParams(
      String name,
      Execution execution,
      boolean logTransform,
      boolean extractFlags,
      char outputType,
      WeightsToUse.Weights weights) {
    super(name, execution);
    this.logTransform = logTransform;
    this.extractFlags = extractFlags;
    this.outputType = outputType;
    this.weights = weights;
  }

  public char getOutputType() {
    return outputType;
  }

  public boolean isLogTransform() {
    return logTransform;
  }

  public boolean isExtractFlags() {
    return extractFlags;
  }

  /**
   * May be null; for example, LagExecutionParams always passes null.
   */
  public WeightsToUse.Weights getWeights() {
    return weights;
  }
}

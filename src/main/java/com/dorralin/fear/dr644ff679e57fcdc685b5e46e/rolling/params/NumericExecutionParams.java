/*
 * Settings for numeric executions, adding to the inherited name and Execution a log-transform
 * switch, a flag-extraction switch, a one-character output type and an optional Weights strategy.
 * The five-argument constructor passes to the six-argument one with output type 'N'.
 */
package com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params;

import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.Execution;
import com.dorralin.fear.dr644ff679e57fcdc685b5e46e.rolling.params.WeightsToUse.Weights;

public class NumericExecutionParams extends SimpleExecutionParams {

  private static final long serialVersionUID = 1L;
  private final boolean logTransform;
  private final boolean extractFlags;
  /**
   * The only value assigned in this class is the default 'N'; any other code comes from callers of
   * the six-argument constructor.
   */
  private final char outputType;
  /**
   * May be null, as LagExecutionParams passes. Otherwise a WeightsToUse subclass decides how each
   * FeatureSource is weighted.
   */
  private final Weights weights;

  public NumericExecutionParams(String name,
                                Execution execution,
                                boolean logTransform,
                                boolean extractFlags,
                                Weights weights) {
    this(name, execution, logTransform, extractFlags, 'N', weights);
  }

  public NumericExecutionParams(String name,
                                Execution execution,
                                boolean logTransform,
                                boolean extractFlags,
                                char outputType,
                                Weights weights) {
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

  public Weights getWeights() {
    return weights;
  }
}

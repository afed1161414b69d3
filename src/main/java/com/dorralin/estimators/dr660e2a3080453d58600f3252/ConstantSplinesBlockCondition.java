/*
 * Wraps a BinningBlockCondition and adds NaN handling. A label ending in "(default for NA)" makes
 * missing input fall inside this interval; otherwise missing input falls outside.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

class ConstantSplinesBlockCondition extends TransparentBlockCondition{
  BinningBlockCondition condition;
  boolean hasNaNDefault;

  ConstantSplinesBlockCondition(String value) {
    myType = SPLINES;
    if(value.endsWith("(default for NA)")) {
      this.hasNaNDefault = true;
      // The 17 removed characters are the 16-character marker plus the space before it.
      condition = new BinningBlockCondition(value.substring(0, value.length()-17));
    } else {
      condition = new BinningBlockCondition(value);
      hasNaNDefault = false;
    }
  }

  @Override
  public double value(String s) throws Exception {
    // Missing strings are answered by the flag and are never passed to the inner interval test.
    if (s.equals("") || s.equals("nan")) {
      return hasNaNDefault ? 1 : 0;
    }
    else {
      return condition.value(s);
    }
  }


  @Override
  public double value(double d) throws Exception {
    if (Double.isNaN(d)) {
      return hasNaNDefault ? 1 : 0;
    }
    return condition.value(d);
  }
}

/*
 * Collects spline interval labels, keeping one ConstantSplinesBlockCondition per distinct label
 * and recording, for every label added, which condition it maps to.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.util.ArrayList;

class ConstantSplinesBlock extends TransparentBlock{
  ConstantSplinesBlock() {
    myType = SPLINES;
    conditionParameters = new ArrayList<>();
    conditions = new ArrayList<>();
    indices = new ArrayList<>();
  }

  public void add(String value) throws Exception {
    // Duplicate labels reuse their existing condition, so indices can repeat positions. Example:
    // "x", "x" gives one condition and indices [0, 0].
    int index = conditionParameters.indexOf(value);
    if (index<0) {
      index = conditionParameters.size();
      conditionParameters.add(value);
      TransparentBlockCondition condition = new ConstantSplinesBlockCondition(value);
      conditions.add(condition);
    }
    indices.add(index);
    return;
  }
}

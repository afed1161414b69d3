/*
 * Collects bin labels for a binning feature, keeping one BinningBlockCondition per distinct label
 * and recording, for every label added, the position of its condition.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.util.ArrayList;

class BinningBlock extends TransparentBlock {

  BinningBlock() {
    myType = BINNING;
    conditionParameters = new ArrayList<>();
    conditions = new ArrayList<>();
    indices = new ArrayList<>();
  }

  @Override
  public void add(String value) throws Exception {
    // Example: adding "a", "b", then "a" creates two conditions and leaves indices as [0, 1, 0].
    // The indexOf lookup makes each add linear in the number of distinct labels.
    int index = conditionParameters.indexOf(value);
    if (index<0) {
      index = conditionParameters.size();
      conditionParameters.add(value);
      TransparentBlockCondition condition = new BinningBlockCondition(value);
      conditions.add(condition);
    }
    indices.add(index);
    return;
  }
}

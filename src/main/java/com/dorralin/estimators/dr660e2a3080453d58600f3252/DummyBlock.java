/*
 * Collects dummy category labels, keeping one DummyBlockCondition per distinct label and
 * recording, for every label added, the position of its condition.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.util.ArrayList;

class DummyBlock extends TransparentBlock {
  DummyBlock() {
    myType = DUMMY;
    conditionParameters = new ArrayList<>();
    conditions = new ArrayList<>();
    indices = new ArrayList<>();
  }

  public void add(String value) throws Exception {
    // Example: adding "red", "blue", "red" yields two conditions and indices [0, 1, 0].
    int index = conditionParameters.indexOf(value);
    if (index<0) {
      index = conditionParameters.size();
      conditionParameters.add(value);
      TransparentBlockCondition condition = new DummyBlockCondition(value);
      conditions.add(condition);
    }
    indices.add(index);
    return;
  }

}

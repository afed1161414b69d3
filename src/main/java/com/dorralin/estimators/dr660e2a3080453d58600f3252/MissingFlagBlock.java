/*
 * Keeps one MissingFlagBlockCondition per distinct value and records, for each add call, which
 * condition that output column uses. Adding "x", "y", "x" leaves two conditions and indices [0, 1,
 * 0].
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.util.ArrayList;

class MissingFlagBlock extends TransparentBlock {
  
  MissingFlagBlock() {
    super();
    myType = MISSING_FLAG;
    conditionParameters = new ArrayList<String>();
    conditions = new ArrayList<TransparentBlockCondition>();
    indices = new ArrayList<Integer>();
  }
  
  @Override
  public void add(String value) throws Exception {
    
    int index = conditionParameters.indexOf(value);
    if (index < 0) {
      index = conditionParameters.size();
      conditionParameters.add(value);
      TransparentBlockCondition condition = new MissingFlagBlockCondition(value);
      conditions.add(condition);
    }
    indices.add(index);
  }

}

/*
 * Produces one-hot columns for a categorical value. add registers one condition per distinct
 * unquoted category and records which condition each column uses, and value fills the columns. A
 * condition marked OTHER is set to 1 first and cleared only if some ordinary column matched. With
 * columns [a, b, Other Categories], input "c" gives [0, 0, 1] and "a" gives [1, 0, 0].
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

import java.util.ArrayList;

class OneHotBlock extends TransparentBlock {
  
  OneHotBlock() {
    super();
    myType = ONE_HOT;
    conditionParameters = new ArrayList<String>();
    conditions = new ArrayList<TransparentBlockCondition>();
    indices = new ArrayList<Integer>();
  }
  
  /**
   * Removes one pair of surrounding single quotes, so "'a'" becomes "a". Strings of two characters
   * or fewer, including "''", are left as they are.
   */
  private String stripQuotes(String s) {
    if (s.length() <= 2) {
      return s;
    }
    if (s.startsWith("'") && s.endsWith("'")){
      s = s.substring(1, s.length()-1);
    }
    return s;
  }
  
  @Override
  public void add(String value) throws Exception {
    
    String val = stripQuotes(value);
    
    int index = conditionParameters.indexOf(val);
    if (index < 0) {
      index = conditionParameters.size();
      conditionParameters.add(val);
      TransparentBlockCondition condition = new OneHotBlockCondition(val);
      // The check uses the raw value, before quotes are stripped.
      if (value.equalsIgnoreCase("Other Categories")){
        // type 5 marks the catch-all "other" column
        condition.setType(TransparentBlockCondition.OTHER);
      }
      conditions.add(condition);
    }
    indices.add(index);
  }
  
  @Override
  public void value(String val, DoubleArray values) throws Exception {
    int j = 0;
    boolean found = false;

	  // Null and empty inputs become "nan" so that a missing-value condition can match them.
	  if (val == null || val.equals("")) {
		  val = "nan";
	  }
    
    String cVal = stripQuotes(val);
    double out = 0;
    
    // values must not be longer than indices, since each position i reads indices.get(i).
    for (int i = 0; i < values.size(); i++) {
      j = indices.get(i);
      if (conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
        values.set(i, 1.0D);
      } else {
        out = conditions.get(j).value(cVal);
        if (out != 0) {
          found = true;
        }
        values.set(i, out);
      }
    }
    if (found) {
      for (int i = 0; i < values.size(); i++) {
        j = indices.get(i);
        if (conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
          values.set(i, 0.0D);
        } 
      }   
    }
  }
  
  /**
   * Uses the same two passes as the string version; NaN is matched only by a missing-value
   * condition.
   */
  @Override
  public void value(double val, DoubleArray values) throws Exception {
    int j = 0;
    boolean found = false;

    double out = 0;
    
    for (int i = 0; i < values.size(); i++) {
      j = indices.get(i);
      if (conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
        values.set(i, 1.0D);
      } else {
        out = conditions.get(j).value(val);
        if (out != 0) {
          found = true;
        }
        values.set(i, out);
      }
    }
    if (found) {
      for (int i = 0; i < values.size(); i++) {
        j = indices.get(i);
        if (conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
          values.set(i, 0.0D);
        } 
      }   
    }
  }
  
  
}

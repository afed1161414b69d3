/*
 * Turns a value into a 0/1 missing flag. A label equal to "Missing Value", ignoring case, yields 1
 * for missing input and 0 otherwise, and any other label gives the reverse.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

class MissingFlagBlockCondition extends TransparentBlockCondition {
  
  private final double yes; // switch value
    
  MissingFlagBlockCondition(String value) {
    super();
    myType = MISSING_FLAG;
    if (value.equalsIgnoreCase("Missing Value")) {
      yes = 1.0;
    } else {
      yes = 0.0;
    }
  }
  
  @Override
  public double value(String s) throws Exception {
    return (s == null || s.equals("") || s.equals("nan")) ? yes : 1.0 - yes;
  }
  
  @Override
  public double value(double d) throws Exception {
    return Double.isNaN(d) ? yes : 1.0 - yes;
  }
  
}

/*
 * Returns 1 when the input equals this category and 0 otherwise. The exact label "Missing value"
 * instead matches null, "" or "nan" strings and NaN doubles.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

class OneHotBlockCondition extends TransparentBlockCondition {
  
  private final String sValue;
  private double dValue;
  private final boolean missing;
  
  public OneHotBlockCondition(String value) {
    myType = ONE_HOT;
    sValue = value;
    if (value.equals("Missing value")) {
      dValue = 0.0D;
      missing = true;
    } else {
      dValue = RatingTableModel.toDouble(value);
      missing = false;
    }
  }
  
  @Override
  public double value(String s) throws Exception {
    if (missing) {
      return (s == null || s.equals("") || s.equals("nan")) ? 1.0D : 0.0D;
    }
    return sValue.equals(s) ? 1.0D : 0.0D;
  }
  
  @Override
  public double value(double d) throws Exception {
    if (missing) {
      return Double.isNaN(d)? 1.0D : 0.0D;
    } 
    return dValue == d? 1.0D : 0.0D;
  }
  
  
}

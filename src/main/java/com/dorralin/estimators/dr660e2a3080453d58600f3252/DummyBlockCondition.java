package com.dorralin.estimators.dr660e2a3080453d58600f3252;

/**
 * Dummy indicator: 1 when the input equals the condition's value, or is missing when the value is
 * "Missing value"; 0 otherwise.
 */
class DummyBlockCondition extends TransparentBlockCondition {

  private final String sValue;
  private final double dValue;
  private final boolean missing;

  DummyBlockCondition(String value) {
    super(value);
    myType = DUMMY;
    sValue = value;
    missing = value.equalsIgnoreCase("Missing value");
    // The numeric form is kept for value(double); string matching uses sValue.
    dValue = missing ? 0.0D : RatingTableModel.toDouble(value);
  }

  @Override
  public double value(String s) throws Exception {
    // DummyBlock passes the input on as it is, so null and "" count as missing here.
    if (missing) {
      return (s == null || s.equals("") || s.equals("nan")) ? 1.0D : 0.0D;
    }
    return sValue.equals(s) ? 1.0D : 0.0D;
  }

  @Override
  public double value(double d) throws Exception {
    if (missing) {
      return Double.isNaN(d) ? 1.0D : 0.0D;
    }
    return dValue == d ? 1.0D : 0.0D;
  }
}

/*
 * Parses an interval label such as "(1.5, 3]" or "[-inf, 2)" into two typed bounds, or recognises
 * the "Missing Value" label. value tests a number or string against the interval and returns 1
 * inside and 0 outside. Before comparing, the input is rounded to float precision, optionally
 * after scaling by a power of ten taken from a bound's exponent.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

class BinningBlockCondition extends TransparentBlockCondition {

  private final boolean missingValue;
  private short type1;
  /*
  * Bound types:
  * 0 - unbounded ("-inf" / "inf")
  * 1 - exclusive ("(" / ")")
  * 2 - inclusive ("[" / "]")
  */

  private double boundary1;
  private short type2;
  private double boundary2;

  private final boolean singlePrecision;
  private double scaleFactor;

  public BinningBlockCondition(String value) {
    myType = BINNING;
    singlePrecision = true;
    scaleFactor = 1.0;

    // The comparison ignores case. A missing-value condition parses no bounds and only tests for
    // missing input.
    if(value.equalsIgnoreCase("Missing Value")) {
      this.missingValue = true;
      return;
    }
    this.missingValue = false;

    // Example: "(1.5, 3]" splits into "(1.5" and "3]", giving type1 1 with boundary1 1.5, and
    // type2 2 with boundary2 3.
    String[] val = value.split(", ");
    type1 = 2;
    type2 = 2;
    boundary1 = 0;
    boundary2 = 0;
    if(val[0].startsWith("(")) {
      type1 = 1;
    }
    val[0] = val[0].substring(1);
    if (val[0].equals("-inf")) {
      type1 = 0;
    }
    if(val[1].endsWith(")")) {
      type2 = 1;
    }
    val[1] = val[1].substring(0, val[1].length()-1);
    if (val[1].equals("inf")) {
      type2 = 0;
    }
    if(type1!=0){
      // Example: the bound "1e-05" gives scalePower 5, so scaleFactor becomes 1e5. When both
      // bounds carry an exponent, the upper bound's value overwrites the lower one's.
      if(val[0].contains("e")){
        final String[] val0 = val[0].split("e");
        int scalePower = -Integer.parseInt(val0[1]);
        if(scalePower > 1) {
          scaleFactor = Math.pow(10, scalePower);
        }
      }

      boundary1 = Double.parseDouble(val[0]);
    }
    if(type2!=0){
      if(val[1].contains("e")){
        final String[] val1 = val[1].split("e");
        int scalePower = -Integer.parseInt(val1[1]);
        if(scalePower > 1) {
          scaleFactor = Math.pow(10, scalePower);
        }
      }
      boundary2 = Double.parseDouble(val[1]);
    }
  }

  @Override
  public double value(String s) throws Exception {
    if(this.missingValue){
      // Only the exact strings "" and "nan" count as missing here.
      return (s.equals("") || s.equals("nan")) ? 1 : 0;
    }
    return value(Double.parseDouble(s));
  }

  @Override
  public double value(double d) throws Exception {
    if (this.missingValue) {
      return Double.isNaN(d) ? 1 : 0;
    }

    boolean out = true;
    double dd = d;

    if (singlePrecision) {
      // With a scale factor, the value is scaled, rounded to float, then unscaled. This keeps
      // small numbers from losing their digits in float rounding.
      if (scaleFactor != 1.0 && scaleFactor != 0.0) {
        float df = (float) dd;
        df = (float) (df * scaleFactor);
        dd = df;
        dd /= scaleFactor;
      } else if (dd != boundary1 && dd != boundary2) {
        float df = (float) dd;
        dd = df;
      }
    }

    // An unbounded side (type 0) runs no test and leaves out true.
    if (type1 == 1) {
      out = dd > boundary1;
    } else if (type1 == 2) {
      out = dd >= boundary1;
    }
    if (!out) {
      return 0;
    }

    if (type2 == 1) {
      out = dd < boundary2;
    } else if (type2 == 2) {
      out = dd <= boundary2;
    }

    return out ? 1 : 0;
  }

}

/*
 * Ignores added values and leaves the output array untouched, so its columns keep whatever the
 * caller already put in them.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

class PassBlock extends TransparentBlock {
  
  PassBlock() {
    super();
    myType = PASS;
  }
  
  @Override
  public void add(String value) throws Exception {
    return;
  }
  
  @Override
  public void value(String val, DoubleArray values) throws Exception {
    return;
  }
  
  @Override
  public void value(double val, DoubleArray values) throws Exception {
    return;
  }
  
}

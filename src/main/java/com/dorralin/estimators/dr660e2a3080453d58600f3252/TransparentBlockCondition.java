/*
 * Base condition used by blocks to score a raw string or double value into one column. This base
 * class returns 0 for both value overloads. The type codes mirror those of TransparentBlock,
 * except that code 5 is OTHER here.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import java.io.Serializable;

class TransparentBlockCondition implements Serializable {

    final static short NONE = 0;
    final static short BINNING = 1;
    final static short SPLINES = 2;
    final static short ONE_HOT = 3;
    final static short MISSING_FLAG = 4;
    final static short OTHER = 5;
    final static short DUMMY = 6;

    protected String param;
    protected short myType;

    TransparentBlockCondition(){
        myType = NONE;
        param = null;
    }

    TransparentBlockCondition(String param) {
        myType = NONE;
        this.param = param;
    }

    public double value(String s) throws Exception
    {
        return 0;
    }

    public double value(double d) throws Exception
    {
        return 0;
    }

    public short getType(){
        return myType;
    }

    public void setType(short mt){
        myType = mt;
    }
}

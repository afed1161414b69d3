package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

class InitialPassBlock extends TransparentBlock {
    InitialPassBlock() {
        myType = PASS;
    }
    
    @Override
    public void add(String field_out_name) throws Exception {
    	// no predictor fields
    }

    @Override
    public void value(String feature, DoubleArray s) throws Exception {
        // The text is converted once, and that single value is then written to every slot.
        double v = RatingTableModel.toDouble(feature);
        for(int i=0; i<s.size(); i++) s.set(i, v);
    }

    @Override
    public void value(double feature, DoubleArray s) throws Exception {
        for(int i=0; i<s.size(); i++) s.set(i, feature);
    }
}

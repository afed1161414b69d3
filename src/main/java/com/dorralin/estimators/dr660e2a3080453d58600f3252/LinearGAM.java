/*
 * Reads a linear model's parameters followed by a short link code, then turns the linear score
 * into a prediction through the inverse of that link. The margin path returns the raw score
 * untouched.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

public class LinearGAM extends Linear {
	
	private static final long serialVersionUID = 1L;
	
	private short link;
	
	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(1L, dis);
		
		super.readParameters(dis);
		
		link = dis.readShort();
	}
	
	@Override
	public double predict_margin(BaseDataStructure in) throws Exception {
		return super.predict(in);
	}
	
	@Override
	public double predict(BaseDataStructure in) throws Exception {
		// super.predict runs Linear's version, so this override does not call itself.
		double s = super.predict(in);
		
		// link: 0 identity, 1 logistic, 2-4 exponential
		switch (link) {
		case 0:
			return s;
		case 1:
			return VertexHelper.logistic(s);
		case 2:
		case 3:
		case 4:
			return StrictMath.exp(s);
		default:
			return s;
		}
	}
	
}

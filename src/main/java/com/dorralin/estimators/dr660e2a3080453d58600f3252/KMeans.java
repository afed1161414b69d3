/*
 * Assigns each row to a cluster. The distances from the parent transformer's getClusterDistances
 * go to minIndex, and the index of the nearest cluster becomes the single output value. The margin
 * calls and the batch calls all end in the single-row predict.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

import java.util.function.Supplier;

public class KMeans extends com.dorralin.transformers.dr660e2a3080453d58600f3252.KMeans implements Modeler {
    
	@Override
    public void predict(BaseDataStructure in, BaseDataStructure out) {
		DoubleArray transformed = getClusterDistances(in.d, true);
        // The cluster index is written as a double into the first output slot; for example,
        // nearest cluster 2 gives 2.0.
        out.d.set(0, minIndex(transformed));
    }
	
	@Override
	public void predict_margin(BaseDataStructure in, BaseDataStructure out) {
	    // The margin of this model is its cluster index, so both calls give the same output.
	    predict(in,out);
	}
	
	@Override
	public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) {
	    return in.map(row -> {
	        try {
	            // Each row gets a new output from the supplier, so rows never share an output
	            // object.
	            BaseDataStructure output = outputInitializer.get();
	            predict(row, output);
	            return output;
	        } catch(Exception e) {
	            throw new RuntimeException("Something went wrong");
	        }
	    });
	}
	
	@Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) {
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                predict_margin(row, output);
                return output;
            } catch(Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }
	
    private int minIndex(DoubleArray distances) {
        // Distances are compared in float precision; the first minimum wins.
        int smallestIndex = 0;
        double smallestValue = distances.get(0);
        for(int i = 1; i < distances.size(); ++i) {
            // Example: distances 2.0000001 at index 0 and 2.0 at index 1 both cast to the float
            // 2.0, so index 1 is not smaller and index 0 stays.
            if (!((float)distances.get(i) >= (float)smallestValue)) {
                smallestIndex = i;
                // The unrounded double is kept and cast again at each later comparison.
                smallestValue = distances.get(i);
            }
        }
        return smallestIndex;
    }
}

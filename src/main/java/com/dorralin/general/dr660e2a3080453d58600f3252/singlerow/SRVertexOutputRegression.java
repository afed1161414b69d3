/*
 * Regression output whose result is the first value of a dense double array; scores are written to
 * streams as raw double bits and compared exactly.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.singlerow;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SRVertexOutputRegression extends SRVertexOutput<Double> {
    public SRVertexOutputRegression(BaseDataStructure dataStructure) {
        super(dataStructure);
    }

    /**
     * Copies serializable elements of SRVertexOutputRegression. Methods should be called rarely as they copy an array
     *
     * @return  new SRVertexOutputRegression with a copy of the data structure
     */
    @Override
    public SRVertexOutput<Double> copy() {
        BaseDataStructure output = new BaseDataStructure();
        output.copy(getDataStructure());
        return new SRVertexOutputRegression(output);
    }

    /**
     * d must be a DenseDoubleArray holding at least one value, or the cast or the index throws.
     */
    @Override
    public Double getResult() {
        return ((DenseDoubleArray)dataStructure.d).getData()[0];
    }

    @Override
    public void writeToStream(DataOutputStream dos, Double score) throws IOException {
        dos.writeLong(Double.doubleToLongBits(score));
    }

    @Override
    public Double[] createOutputs(int size) {
        return new Double[size];
    }

    /**
     * Double.compare gives an exact check with no tolerance: two NaNs count as equal, and 0.0
     * differs from -0.0.
     */
    @Override
    public void checkEquality(Double a, Double b) {
        // compare only raw bytes

        if (Double.compare(a, b) != 0) {
            throw new RuntimeException(
                String.format("Doubles value mismatch: %.4f != %.4f", a, b));
        }
    }

    @Override
    public String toString() {
        return "SRVertexOutputRegression{" +
                "dataStructure=" + dataStructure +
                ", classLabels=" + Arrays.toString(classLabels) +
                '}';
    }
}

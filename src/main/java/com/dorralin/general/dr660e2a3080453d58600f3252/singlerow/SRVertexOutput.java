/*
 * Base for single-row outputs: it holds the model's result structure and class labels, writes the
 * structure to a binary stream, and compares two outputs field by field. writeToStream emits the
 * doubles first, either dense in order or sparse as a count, sorted indices and then values.
 * Length-prefixed UTF-8 strings follow, then the boosting predictions when only the output side
 * has them. Subclasses turn the structure into a typed result.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.singlerow;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class SRVertexOutput<OutputT> implements VertexOutput<OutputT> {
    final BaseDataStructure dataStructure;
    /**
     * Not set by this class; subclasses assign it.
     */
    protected String[] classLabels;

    SRVertexOutput(BaseDataStructure dataStructure) {
        this.dataStructure = dataStructure;
    }

    public BaseDataStructure getDataStructure() {
        return dataStructure;
    }

    @Override
    public void writeToStream(DataOutputStream dos,
                              CheckVertex.BaseParam in,
                              CheckVertex.BaseParam out) throws IOException {

        if (in == null || out == null || dos == null) {
            throw new RuntimeException("All inputs for SRVertexOutputCommon.writeToStream have to be not null");
        }

        // Boosting predictions are appended only when the output has them and the input did not,
        // so a value the input already carried is not written again.
        boolean isPredictionToBoost = !in.hasPredictionsToBoost && out.hasPredictionsToBoost;

        if (out.numDouble > 0) {
            if (out.isSparse) {
                SparseDoubleArray out_vec = (SparseDoubleArray)dataStructure.d;
                // Layout: nnz, then the indices in ascending order, then each index's value as raw
                // long bits. Example: entries {7: 2.0, 3: 0.5} are written as 2, 3, 7, the bits of
                // 0.5, then the bits of 2.0.
                int nnz = out_vec.getNnz();
                int[] index =  out_vec.getColIndices();
                Arrays.sort(index);
                dos.writeInt(nnz);
                for (int i : index) {
                    dos.writeInt(i);
                }
                for (int i : index) {
                    dos.writeLong(Double.doubleToLongBits(out_vec.get(i)));
                }
            } else {
                for (int i = 0; i < dataStructure.d.size(); i++) {
                    dos.writeLong(Double.doubleToLongBits(dataStructure.d.get(i)));
                }
            }
        }
        if (out.numString > 0) {
            // The count comes from out.numString, not from dataStructure.s.length, so the
            // structure must hold at least that many strings.
            for (int i = 0; i < out.numString; i++) {
                byte[] data = dataStructure.s[i].getBytes(StandardCharsets.UTF_8);
                dos.writeInt(data.length);
                dos.write(data, 0, data.length);
            }
        }
        if (isPredictionToBoost) {
            dos.writeLong(Double.doubleToLongBits(dataStructure.predictions_to_boost));
        }

        dos.flush();
    }

    @Override
    public Serializable getOutputData() {
        return dataStructure;
    }

    /**
     * other must be an SRVertexOutput or the cast throws. Sizes and values are all checked, but
     * only the first value mismatch of each kind is reported, and one exception lists every
     * problem. Double.compare treats NaN as equal to NaN but tells 0.0 from -0.0.
     */
    @Override
    public void checkEquality(VertexOutput other) {
        boolean isEqual = true;
        StringBuilder message = new StringBuilder();

        SRVertexOutput that = (SRVertexOutput) other;

        if (dataStructure.d.numCols() != that.dataStructure.d.numCols()) {
            message.append(
                    String.format("Doubles lengths do not match: %d != %d",
                            dataStructure.d.numCols(),
                            that.dataStructure.d.numCols()));
            isEqual = false;
        }

        if (dataStructure.s.length != that.dataStructure.s.length) {
            message.append(
                    String.format("Strings lengths do not match: %d != %d",
                            dataStructure.s.length,
                            that.dataStructure.s.length));
            isEqual = false;
        }

        for (int i = 0; i < dataStructure.d.numCols(); i++) {
            // compare only raw bytes
            if (Double.compare(dataStructure.d.get(i), that.dataStructure.d.get(i)) != 0) {
                message.append(String.format(
                        "Doubles value [%d] mismatch: %.4f != %.4f", i,
                        dataStructure.d.get(i), that.dataStructure.d.get(i)));
                isEqual = false;
                break;
            }
        }

        for (int i = 0; i < dataStructure.s.length; i++) {
            if (!dataStructure.s[i].equals(that.dataStructure.s[i])) {
                message.append(String.format(
                        "Strings value [%d] mismatch: '%s' != '%s'", i,
                        dataStructure.s[i], that.dataStructure.s[i]));
                isEqual = false;
                break;
            }
        }

        if (!isEqual) {
            throw new RuntimeException(message.toString());
        }
    }
}

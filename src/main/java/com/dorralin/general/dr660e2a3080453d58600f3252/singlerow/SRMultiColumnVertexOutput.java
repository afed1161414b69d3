/*
 * Turns a single-row model output held in a BaseDataStructure into a label-to-value map, writes
 * such maps to a stream as raw double bits, and compares two maps value by value. getResult pairs
 * the stored doubles, then the strings, with classLabels by position. For a binary output that
 * carries only one value, it fills in the negative-class probability. A label list beginning with
 * SPARSE_COLUMNS and SPARSE_DATA switches to a sparse form in which the indices and the values
 * each become one comma-joined string.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.singlerow;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SRMultiColumnVertexOutput extends SRVertexOutput<Map<String, ?>> {
    /**
     * The order of classLabels is the order getResult uses to pair labels with values, so it must
     * follow the model's output order.
     */
    public SRMultiColumnVertexOutput(BaseDataStructure dataStructure, List<String> classLabels) {
        super(dataStructure);
        this.classLabels = classLabels.toArray(new String[0]);
    }

    /**
     * The copy gets its own BaseDataStructure filled from this one, plus a new label array built
     * from the same labels.
     */
    @Override
    public VertexOutput<Map<String, ?>> copy() {
        BaseDataStructure output = new BaseDataStructure();
        output.copy(getDataStructure());
        return new SRMultiColumnVertexOutput(output, Arrays.asList(classLabels));
    }

    @Override
    public Map<String, ?> getResult() {
        // check sparse regression output
        if (classLabels[0].equals("SPARSE_COLUMNS") && classLabels[1].equals("SPARSE_DATA")) {
            return getSparseArrayResult();
        }

        // Values are laid out with doubles first and then strings, and label i receives value i.
        ArrayList<Object> values = new ArrayList<>();
        // copy doubles
        for (int i = 0; i < dataStructure.d.numCols(); i++) {
            values.add(dataStructure.d.get(i));
        }
        // copy strings
        values.addAll(Arrays.asList(dataStructure.s));

        // check if we have a binary classification with only one value (prediction of positive class)
        // in this case we need to add value for the negative class (1 - probabilityOfPositiveClass)
        if (dataStructure.s.length == 0 && dataStructure.d.numCols() == 1 && classLabels.length == 2) {
            values.add(1 - dataStructure.d.get(0));
        }

        // Any other count mismatch, such as three doubles for two labels, fails here rather than
        // dropping or misaligning values.
        if (values.size() != classLabels.length) {
            throw new RuntimeException(
                String.format("Number of values:%d and number of classLabels:%d do not match.",
                    values.size(), classLabels.length));
        }

        // LinkedHashMap keeps label order, so the first entry of a two-entry result is the first
        // label's value.
        LinkedHashMap<String, Object> scores = new LinkedHashMap<>();
        for (int i = 0; i < classLabels.length; i++) {
            scores.put(classLabels[i], values.get(i));
        }

        return scores;
    }

    /**
     * Every written value must be a Double; a string value throws, though the values before it are
     * already on the stream. The break sits after the write, so a two-entry map still has its
     * first entry written and type-checked before stopping; maps of any other size are written in
     * full, in iteration order.
     */
    @Override
    public void writeToStream(DataOutputStream dos, Map<String, ?> out) throws IOException {
        // instead of writing the whole Map, for binary classification only the probability of the first class is written
        for (Map.Entry<String, ?> entry : out.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Double) {
                dos.writeLong(Double.doubleToLongBits((Double)value));
            } else {
                throw new RuntimeException("writeToStream only supported for Double");
            }

            if (out.size() == 2) {
                // first column with prediction is a probability of positive class:
                // use only positive class
                break;
            }
        }
    }

    /**
     * The array is created raw, so its element type is not checked at compile time.
     */
    @Override
    public Map<String, ?>[] createOutputs(int size) {
        return new Map[size];
    }

    /**
     * Only keys present in a are checked, and b's value is looked up by key, so a key missing from
     * b yields null and is a mismatch against a non-null value. Every mismatch is gathered before
     * a single exception is thrown.
     */
    @Override
    public void checkEquality(Map<String, ?> a, Map<String, ?> b) {
        boolean isEqual = true;
        StringBuilder message = new StringBuilder();

        for (Map.Entry<String, ?> entry : a.entrySet()) {
            String key = entry.getKey();
            Object x = entry.getValue();
            Object y = b.get(key);
            // compare only raw bytes
            if (!x.equals(y)) {
                message.append(String.format("Doubles value mismatch for the label[%s]: %.4f != %.4f %n", key, x, y));
                isEqual = false;
            }
        }

        if (!isEqual) {
            throw new RuntimeException(message.toString());
        }
    }

    @Override
    public String toString() {
        return "SRVertexOutputClassification{" +
                "dataStructure=" + dataStructure +
                ", classLabels=" + Arrays.toString(classLabels) +
                '}';
    }

    private static class SRMap extends LinkedHashMap<String, Double> {
        @Override
        public String toString() {
            return keySet().stream()
                    .map(key -> key + "=" + get(key))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
    }

    /**
     * dataStructure.d must be a SparseDoubleArray or the cast throws. Example: indices 3 and 7
     * with values 0.5 and 2.0 give SPARSE_COLUMNS="3,7" and SPARSE_DATA="0.5,2.0".
     */
    private Map<String, ?> getSparseArrayResult() {
        SparseDoubleArray sparseArray = (SparseDoubleArray)dataStructure.d;
        LinkedHashMap<String, Object> arrayData = new LinkedHashMap<>();
        arrayData.put("SPARSE_COLUMNS", Arrays.stream(sparseArray.getColIndices())
                .mapToObj(Integer::toString)
                .collect(Collectors.joining(",")));
        arrayData.put("SPARSE_DATA", Arrays.stream(sparseArray.getData())
                .mapToObj(Double::toString)
                .collect(Collectors.joining(",")));

        return arrayData;
    }
}

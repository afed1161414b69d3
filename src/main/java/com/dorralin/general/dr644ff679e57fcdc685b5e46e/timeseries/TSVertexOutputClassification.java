/*
 * Placeholder time-series classification output. Both constructors run the parent setup with a
 * null interval service and copy the label list into classLabels. They then throw
 * UnsupportedOperationException, so no instance is ever returned to a caller. Every overridden
 * output operation throws the same exception, which keeps the per-class probability-map signature
 * in the type hierarchy without any working behaviour.
 */
package com.dorralin.general.dr644ff679e57fcdc685b5e46e.timeseries;

import com.dorralin.common.dr644ff679e57fcdc685b5e46e.BaseDataStructure;
import com.dorralin.common.dr644ff679e57fcdc685b5e46e.iterable.IEnumerable;
import com.dorralin.general.dr644ff679e57fcdc685b5e46e.ConfigReader;
import com.dorralin.general.dr644ff679e57fcdc685b5e46e.VertexOutput;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TSVertexOutputClassification extends TSVertexOutput<List<TimeSeriesScore<Map<String, Double>>>>
        implements Serializable {
    /**
     * The labels list is dereferenced before the throw, so a null list ends in
     * NullPointerException rather than UnsupportedOperationException.
     */
    public TSVertexOutputClassification(BaseDataStructure template,
                                        ConfigReader.ValidationInputParams validationInputParams,
                                        List<String> labels) {
        super(template, validationInputParams, null);
        classLabels = labels.toArray(new String[0]);
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * The results sequence is accepted but never handed to the parent, unlike the regression
     * variant; the call still ends in UnsupportedOperationException.
     */
    public TSVertexOutputClassification(BaseDataStructure template, IEnumerable<BaseDataStructure> results,
                                        ConfigReader.ValidationInputParams validationInputParams,
                                        List<String> labels) {
        super(template, validationInputParams, null);
        classLabels = labels.toArray(new String[0]);
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public List<TimeSeriesScore<Map<String, Double>>> getResult() {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> copy() {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Map<String, Double>>> out) throws IOException {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * Would supply the per-row output array for the output framework; here it throws like every
     * other member.
     */
    @Override
    public List<TimeSeriesScore<Map<String, Double>>>[] createOutputs(int size) {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public void checkEquality(List<TimeSeriesScore<Map<String, Double>>> a, List<TimeSeriesScore<Map<String, Double>>> b) {
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }
}

/*
 * Declares the per-vertex output contract and the factories that choose its implementation by
 * model kind. SR regression yields a Double, and SR multi-column yields a map keyed by the given
 * classes. TS regression and TS classification yield lists of TimeSeriesScore, holding either a
 * Double or a per-label Double map. Outputs can be copied, written to a DataOutputStream and
 * compared with checkEquality, and VerticesPipeLine takes the output of its last vertex as the
 * pipeline output.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.general.dr660e2a3080453d58600f3252.singlerow.SRMultiColumnVertexOutput;
import com.dorralin.general.dr660e2a3080453d58600f3252.singlerow.SRVertexOutputRegression;
import com.dorralin.general.dr660e2a3080453d58600f3252.timeseries.TSVertexOutputClassification;
import com.dorralin.general.dr660e2a3080453d58600f3252.timeseries.TSVertexOutputRegression;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Vertex-specific output data, as distinct from the output
 * common across all of models.
 */
public interface VertexOutput<OutputT> extends Serializable {

    OutputT getResult();

    Serializable getOutputData();

    VertexOutput<OutputT> copy();

    /**
     * Writes the held output, whereas the overload below writes a single OutputT value supplied by
     * the caller.
     */
    void writeToStream(DataOutputStream os, CheckVertex.BaseParam param, CheckVertex.BaseParam param1) throws IOException;

    void writeToStream(DataOutputStream os, OutputT result) throws IOException;

    OutputT[] createOutputs(int arraySize);

    /**
     * One form compares against another whole VertexOutput and the other compares two individual
     * results; both return void, so any mismatch has to surface through an exception rather than a
     * return value.
     */
    void checkEquality(VertexOutput other);

    void checkEquality(OutputT result1, OutputT result2);

    static VertexOutput<Double> createSRVertexOutput(final BaseDataStructure structure) {
        return new SRVertexOutputRegression(structure);
    }

    static VertexOutput<Map<String, ?>> createSRVertexOutput(final BaseDataStructure structure, List<String> classes) {
        return new SRMultiColumnVertexOutput(structure, classes);
    }

    /**
     * The two TS regression factories differ in their second source: one takes a
     * PredictionIntervalService and the other an IEnumerable of the base task's output structures.
     * The classification pair below follows the same split but takes class labels and no interval
     * service.
     */
    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(final BaseDataStructure structure, final ConfigReader.ValidationInputParams validationInputParams, final PredictionIntervalService intervalService) {
        return new TSVertexOutputRegression(structure, validationInputParams, intervalService);
    }

    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(final BaseDataStructure structure, final IEnumerable<BaseDataStructure> baseTaskOutput, final ConfigReader.ValidationInputParams validationInputParams) {
        return new TSVertexOutputRegression(structure, baseTaskOutput, validationInputParams);
    }

    static VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> createTSVertexOutput(final BaseDataStructure structure, final ConfigReader.ValidationInputParams validationInputParams, final List<String> classLabels) {
        return new TSVertexOutputClassification(structure, validationInputParams, classLabels);
    }

    static VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> createTSVertexOutput(final BaseDataStructure structure, final IEnumerable<BaseDataStructure> baseTaskOutput, final ConfigReader.ValidationInputParams validationInputParams, final List<String> classLabels) {
        return new TSVertexOutputClassification(structure, baseTaskOutput, validationInputParams, classLabels);
    }
}

/*
 * Defines a vertex's result in one of four shapes, chosen by the factory used. Single-row
 * regression yields a Double and single-row classification a map from label to value; the
 * time-series forms yield a list of TimeSeriesScore of either. An output can be copied and written
 * to a DataOutputStream, either whole against check parameters or one result at a time.
 * checkEquality compares it with another output, or compares two results directly.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.iterable.IEnumerable;
import com.dorralin.general.singlerow.SRVertexOutputClassification;
import com.dorralin.general.singlerow.SRVertexOutputRegression;
import com.dorralin.general.timeseries.TSVertexOutputClassification;
import com.dorralin.general.timeseries.TSVertexOutputRegression;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface VertexOutput<OutputT> extends Serializable {
    OutputT getResult();

    Serializable getOutputData();

    VertexOutput<OutputT> copy();

    ///////////////////////////////////////////////////
    /////////////Write to stream///////////////////////
    //////////////////////////////////////////////////

    void writeToStream(DataOutputStream dos, CheckVertex.BaseParam in, CheckVertex.BaseParam out) throws IOException;

    void writeToStream(DataOutputStream dos, OutputT result) throws IOException;

    /**
     * Lets generic callers get a typed array of results, which Java cannot create from a type
     * parameter alone.
     */
    OutputT[] createOutputs(int qty);

    void checkEquality(VertexOutput outputData);

    void checkEquality(OutputT o1, OutputT o2);

    /**
     * Each factory takes a template structure, and the classification forms also take the label
     * list.
     */
    static VertexOutput<Double> createSRVertexOutput(BaseDataStructure template) {
        return new SRVertexOutputRegression(template);
    }

    static VertexOutput<Map<String,Double>> createSRVertexOutput(BaseDataStructure template, List<String> labels) {
        return new SRVertexOutputClassification(template, labels);
    }

    /**
     * Time-series forms are configured by ValidationInputParams.
     */
    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(BaseDataStructure template,
                                                                     ConfigReader.ValidationInputParams params) {
        return new TSVertexOutputRegression(template, params);
    }

    /**
     * This overload and the last one also receive already computed results as an IEnumerable of
     * structures.
     */
    static VertexOutput<List<TimeSeriesScore<Double>>> createTSVertexOutput(BaseDataStructure template,
                                                                            IEnumerable<BaseDataStructure> results,
                                                                     ConfigReader.ValidationInputParams params) {
        return new TSVertexOutputRegression(template, results, params);
    }

    static VertexOutput<List<TimeSeriesScore<Map<String,Double>>>> createTSVertexOutput(BaseDataStructure template,
                                                                                ConfigReader.ValidationInputParams params,
                                                                                List<String> labels) {
        return new  TSVertexOutputClassification(template, params, labels);
    }

    static VertexOutput<List<TimeSeriesScore<Map<String,Double>>>> createTSVertexOutput(BaseDataStructure template,
                                                                                IEnumerable<BaseDataStructure> results,
                                                                                ConfigReader.ValidationInputParams params,
                                                                                List<String> labels) {
        return new  TSVertexOutputClassification(template, results, params, labels);
    }
}

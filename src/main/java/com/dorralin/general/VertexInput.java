/*
 * Defines how a vertex receives its data. An input is set from one value plus named external
 * inputs, can be merged with another, produces typed arrays and can be read back from a
 * DRDataInputStream. The static factories choose the implementation. Single-row inputs carry a Row
 * and are configured by column indexes; time-series inputs carry a List of Row and are configured
 * by ValidationInputParams.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.ResourcePath;
import com.dorralin.general.singlerow.SRVertexInput;
import com.dorralin.general.timeseries.TSVertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface VertexInput<InputT> extends Serializable {
    void set(InputT input, Map<String, Object> externalInputs);

    /**
     * Lets generic callers get a typed array, which Java cannot create from a type parameter
     * alone.
     */
    InputT[] createInputs(int qty);

    Serializable getInputData();

    /**
     * Combines this input with another of the same input type into one returned input.
     */
    VertexInput<InputT> merge(VertexInput<InputT> with);

    ///////////////////////////////////////////////////
    /////////////Read from stream//////////////////////
    //////////////////////////////////////////////////

    VertexInput<InputT> readFromStream(DRDataInputStream disParam, CheckVertex.BaseParam init,
                               int actionQty, boolean els, boolean writeAll) throws IOException;

    InputT readFromStream(DRDataInputStream disParam) throws IOException;

    String[] getDoublePredictors();
    String[] getStringPredictors();

    static VertexInput<Row> createSRVertexInput(BaseDataStructure input,
                                         ConfigReader.ConfigColumnIndexes columnIndexes)
    {
        return new SRVertexInput(input, columnIndexes);
    }

    /**
     * This overload and the next also take a resource container or a parameter stream to read from
     * and may throw IOException, unlike the first form.
     */
    static VertexInput<Row> createSRVertexInput(BaseDataStructure input,
                                         ConfigReader.ConfigColumnIndexes columnIndexes,
                                         ResourcePath.Container baseTask)
            throws IOException {
        return new SRVertexInput(input, columnIndexes, baseTask);
    }

    static VertexInput<Row> createSRVertexInput(BaseDataStructure input,
                                         DRDataInputStream disParams,
                                         ConfigReader.ConfigColumnIndexes columnIndexes)
            throws IOException {
        return new SRVertexInput(input, disParams, columnIndexes);
    }

    /**
     * Time-series counterparts that mirror the single-row factories but are configured by
     * ValidationInputParams.
     */
    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure input,
                                         ConfigReader.ValidationInputParams columnIndexes)
    {
        return new TSVertexInput(input, columnIndexes);
    }

    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure input,
                                                      DRDataInputStream disParams,
                                                      ConfigReader.ValidationInputParams columnIndexes)
            throws IOException {
        return new TSVertexInput(input, disParams, columnIndexes);
    }

    static VertexInput<List<Row>> createTSVertexInput(BaseDataStructure input,
                                                      ConfigReader.ValidationInputParams columnIndexes,
                                                      ResourcePath.Container baseTask)
            throws IOException {
        return new TSVertexInput(input, columnIndexes, baseTask);
    }
}

/*
 * Declares the per-vertex input contract and the static factories that pick its implementation.
 * The SR factories return VertexInput<Row>, which holds one row per input, and the TS factories
 * return VertexInput<List<Row>>, which holds a list of rows per input. An input is either filled
 * through set or read from a DRDataInputStream. VerticesPipeLine calls merge to combine a
 * blender's input with the input of each first-level vertex.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.general.dr660e2a3080453d58600f3252.singlerow.SRVertexInput;
import com.dorralin.general.dr660e2a3080453d58600f3252.timeseries.TSVertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Vertex-specific input data, as distinct from the input
 * common across all of models.
 */
public interface VertexInput<InputT> extends Serializable {

    void set(InputT input, Map<String, Object> transformOutputsMap);

    InputT[] createInputs(int arraySize);

    Serializable getInputData();

    /**
     * VerticesPipeLine stores the returned object back into the vertex container, so later steps
     * use the result rather than the receiver.
     */
    VertexInput<InputT> merge(VertexInput<InputT> source);

    /**
     * Stream-reading counterpart of set that returns a whole VertexInput, whereas the overload
     * below reads and returns a single InputT value.
     */
    VertexInput<InputT> readFromStream(DRDataInputStream is, CheckVertex.BaseParam param, int rowsCount, boolean isSRInput, boolean isMultiplesOutput) throws IOException;

    InputT readFromStream(DRDataInputStream is) throws IOException;

    /**
     * VerticesPipeLine.checkConsistency uses the length of this array as the upper bound for
     * offset and exposure column indexes.
     */
    String[] getDoublePredictors();

    String[] getStringPredictors();

    static VertexInput<Row> createSRVertexInput(final BaseDataStructure structure, final ConfigReader.ConfigColumnIndexes configColumnIndexes) {
        return new SRVertexInput(structure, configColumnIndexes);
    }

    /**
     * Unlike the plain factory above, this variant and the stream variant declare IOException,
     * because they hand an IRatingTable or a stream to the constructor.
     */
    static VertexInput<Row> createSRVertexInput(final BaseDataStructure structure, final ConfigReader.ConfigColumnIndexes configColumnIndexes, IRatingTable baseTask) throws IOException {
        return new SRVertexInput(structure, configColumnIndexes, baseTask);
    }

    static VertexInput<Row> createSRVertexInput(final BaseDataStructure structure, final DRDataInputStream inputStream, final ConfigReader.ConfigColumnIndexes configColumnIndexes) throws IOException {
        return new SRVertexInput(structure, inputStream, configColumnIndexes);
    }

    /**
     * TS factories mirror the SR ones but also take ValidationInputParams, and their inputs are
     * lists of rows instead of single rows.
     */
    static VertexInput<List<Row>> createTSVertexInput(final BaseDataStructure structure, final ConfigReader.ConfigColumnIndexes configColumnIndexes, final ConfigReader.ValidationInputParams validationInputParams) {
        return new TSVertexInput(structure, configColumnIndexes, validationInputParams);
    }

    static VertexInput<List<Row>> createTSVertexInput(final BaseDataStructure structure, final DRDataInputStream inputStream, final ConfigReader.ConfigColumnIndexes configColumnIndexes, final ConfigReader.ValidationInputParams validationInputParams) throws IOException {
        return new TSVertexInput(structure, inputStream, configColumnIndexes, validationInputParams);
    }

    static VertexInput<List<Row>> createTSVertexInput(final BaseDataStructure structure, final ConfigReader.ConfigColumnIndexes configColumnIndexes, final ConfigReader.ValidationInputParams validationInputParams, IRatingTable baseTask) throws IOException {
        return new TSVertexInput(structure, configColumnIndexes, validationInputParams, baseTask);
    }

}

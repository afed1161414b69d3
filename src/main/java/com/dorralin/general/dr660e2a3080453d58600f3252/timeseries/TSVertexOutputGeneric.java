package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.PredictionIntervalService;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Time series vertex output structure for general scoring.
 */
public class TSVertexOutputGeneric<T> extends TSVertexOutput<List<LinkedHashMap<String, ?>>> {

    public TSVertexOutputGeneric(
            BaseDataStructure template,
            ConfigReader.ValidationInputParams validationInputParams,
            PredictionIntervalService intervalService,
            String[] classLabels
    ) {
        super(template, validationInputParams, intervalService);
        // Column names for the output maps: numeric columns first, then string columns, in that
        // order.
        this.classLabels = classLabels;
    }

    public TSVertexOutputGeneric(
            BaseDataStructure template,
            IEnumerable<BaseDataStructure> results,
            ConfigReader.ValidationInputParams validationInputParams,
            String[] classLabels
    ) {
        super(template, results, validationInputParams);
        this.classLabels = classLabels;
    }

    /**
     * Returns a list of the library outputs.
     * @return the overall list of scores
     */
    @Override
    public List<LinkedHashMap<String, ?>> getResult() {
        ArrayList<LinkedHashMap<String, ?>> resultList = new ArrayList<>();

        for (BaseDataStructure resultRow : getResults()) {
            resultList.add(createOutputForDataStructure(resultRow));
        }

        return resultList;
    }

    @Override
    public VertexOutput<List<LinkedHashMap<String, ?>>> copy() {
        // The copy starts from template copies again and does not carry over the current results.
        return new TSVertexOutputGeneric(template, getValidationInputParams(), intervalService, classLabels);
    }

    /**
     * Not implemented for general scoring.
     * @param dos Output stream
     * @param out Vertex output container
     * @throws IOException declared by the interface
     */
    @Override
    public void writeToStream(DataOutputStream dos, List<LinkedHashMap<String, ?>> out) throws IOException {

        throw new NotImplementedException();
    }

    /**
     * Creates an empty vertex output structure.
     * @param size the size of the structure
     * @return an array of the given size containing objects list of type linked hash map
     */
    @Override
    public List<LinkedHashMap<String, ?>>[] createOutputs(int size) {
        // Unchecked generic array creation; each slot starts as null.
        return new ArrayList[size];
    }

    /**
     * Not implemented for general scoring.
     * @param a First vertex output
     * @param b Second vertex output
     */
    @Override
    public void checkEquality(List<LinkedHashMap<String, ?>> a, List<LinkedHashMap<String, ?>> b) {

        throw new NotImplementedException();
    }

    /**
     * Builds one map per row keyed by label, keeping insertion order so numeric values come before
     * string values.
     */
    private LinkedHashMap<String, ?> createOutputForDataStructure(BaseDataStructure dataStructure) {

        LinkedHashMap<String, Object> scores = new LinkedHashMap<>();
        int classLabelIndex = 0;

        for (int i = 0; i < dataStructure.d.numCols(); i++) {
            // classLabels must hold at least numCols plus the number of strings, or this throws
            // ArrayIndexOutOfBoundsException; a repeated label overwrites the earlier value.
            scores.put(classLabels[classLabelIndex], dataStructure.d.get(i));
            classLabelIndex++;
        }

        for (int i = 0; i < dataStructure.s.length; i++) {
            // The label index continues from the numeric columns, so with 2 doubles the first
            // string takes classLabels[2].
            scores.put(classLabels[classLabelIndex], dataStructure.s[i]);
            classLabelIndex++;
        }

        return scores;
    }

}

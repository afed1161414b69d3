package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Time Series classification vertex output structure.
 */
public class TSVertexOutputClassification
        extends TSVertexOutput<List<TimeSeriesScore<Map<String,Double>>>>
        implements Serializable {

    public TSVertexOutputClassification(
            BaseDataStructure template,
            ConfigReader.ValidationInputParams validationInputParams,
            List<String> labels
    ) {
        // No interval service is passed, and the label array is filled only for the moment before
        // the constructor throws.
        super(template, validationInputParams, null);
        this.classLabels = labels.toArray(new String[0]);

        // Every constructor throws, so no instance of this class can be created; the remaining
        // overrides can only throw as well.
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    public TSVertexOutputClassification(
            BaseDataStructure template,
            IEnumerable<BaseDataStructure> results,
            ConfigReader.ValidationInputParams validationInputParams,
            List<String> labels
    ) {
        super(template, validationInputParams, null);
        this.classLabels  = labels.toArray(new String[0]);

        // This constructor ignores the results argument and always throws, like the other one.
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public List<TimeSeriesScore<Map<String, Double>>> getResult() {

        // Unreachable through a constructed instance, because construction always fails.
        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    @Override
    public VertexOutput<List<TimeSeriesScore<Map<String, Double>>>> copy() {

        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * Not supported for time series classification.
     * @param dos Output stream
     * @param out Vertex output container
     * @throws IOException declared by the interface
     */
    @Override
    public void writeToStream(DataOutputStream dos, List<TimeSeriesScore<Map<String, Double>>> out) throws IOException {

        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * Not supported for time series classification.
     * @param size the size of the container
     * @return never returns normally
     */
    @Override
    public List<TimeSeriesScore<Map<String, Double>>>[] createOutputs(int size) {

        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

    /**
     * Not supported for time series classification.
     * @param a First vertex output
     * @param b Second vertex output
     */
    @Override
    public void checkEquality(List<TimeSeriesScore<Map<String, Double>>> a, List<TimeSeriesScore<Map<String, Double>>> b) {

        throw new UnsupportedOperationException("The classification is not supported for TS models yet!");
    }

}

package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.PredictionIntervalService;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Time series vertex output structure.
 * @param <OutputT> Type of output
 */
public abstract class TSVertexOutput<OutputT> implements VertexOutput<OutputT> {

    /**
     * Prototype for every produced row: each supplier call copies it into a fresh structure, so
     * transforms never share or mutate this instance.
     */
    BaseDataStructure template;
    IEnumerable<BaseDataStructure> results;
    List<BaseDataStructure> resultList;
    protected String[] classLabels;
    protected PredictionIntervalService intervalService;
    private ConfigReader.ValidationInputParams validationInputParams;

    /**
     * Creates an output from a {@link BaseDataStructure} using a {@link Supplier}.
     * @param template an example of the vertex output
     * @param validationInputParams configuration options for validations
     * @param intervalService computes the prediction intervals
     */
    TSVertexOutput(BaseDataStructure template, ConfigReader.ValidationInputParams validationInputParams, PredictionIntervalService intervalService) {
        this.template = template;
        // Starts from an enumerable fed by the supplier, so results are new template copies until
        // a map, zip, transform or predict call replaces them.
        this.results = Enumerable.from(createBaseDataStructureSupplier(template));
        this.validationInputParams = validationInputParams;
        this.intervalService = intervalService;
    }

    /**
     * Creates an output from an enumerable of {@link BaseDataStructure}.
     * @param template an example of the vertex output
     * @param results An enumerable of the data that the task produced.
     * @param validationInputParams configuration options for validations
     */
    TSVertexOutput(
            BaseDataStructure template,
            IEnumerable<BaseDataStructure> results,
            ConfigReader.ValidationInputParams validationInputParams
    ) {
        this.template = template;
        // The second constructor leaves intervalService null, so interval computation later fails
        // for outputs built this way.
        this.results = results;
        this.validationInputParams = validationInputParams;
    }

    /**
     * Returns a collection of previously collected library scores.
     * @return the collected results
     */
    public IEnumerable<BaseDataStructure> getResults() {
        // Goes through getOutputData so repeated calls reuse the one materialized list instead of
        // re-running the enumerable.
        return Enumerable.from((List<BaseDataStructure>) getOutputData());
    }

    @Override
    public Serializable getOutputData() {
        // Results are materialized once and cached; any mapResults, zipResults, transform or
        // predict call after this point is ignored by getOutputData, because resultList is not
        // cleared.
        if (resultList == null) {
            resultList = results.toList();
        }

        return (Serializable) resultList;
    }

    /**
     * Maps results enumerable.
     * @param select maps results from one type to another
     */
    public void mapResults(Function<BaseDataStructure, BaseDataStructure> select) {
        // Lazy: the mapping only runs when the results are first materialized, and only if that
        // has not happened yet.
        results = results.map(select);
    }

    /**
     * Creates a new result set
     * @param select Function that is applied to each tuple of original results (left) and tuple in 'other' (right)
     */
    public void zipResults(IEnumerable<BaseDataStructure> second, BiFunction<BaseDataStructure, BaseDataStructure, BaseDataStructure> select) {
        // Pairs rows of the current results with rows of second positionally; row order of both
        // sides must correspond.
        results = results.zip(second, select);
    }

    /**
     * Performs a data transformation using the provided transformer.
     * @param transformer the {@link Transformer} to use
     * @param in the data on which to perform the transformation
     * @throws Exception could run except if running the library fails
     */
    public void transformResults(Transformer transformer, IEnumerable<BaseDataStructure> in) throws Exception {
        // Replaces the results; the supplier gives the transformer a fresh template copy for each
        // output row it creates.
        this.results = transformer.transform(in, createBaseDataStructureSupplier(this.template));
    }

    /**
     * Transforms the data enumerator using the selected transformation model.
     * @param bm the {@link Modeler} to use
     * @param in the input data
     * @throws Exception could run except when the library fails
     */
    public void transformResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        this.results = bm.transform(in, createBaseDataStructureSupplier(this.template));
    }

    /**
     * Performs a prediction using the provided model.
     * @param bm the {@link Modeler} to use
     * @param in the data on which to perform the prediction
     * @throws Exception could run except when the library fails
     */
    public void predictResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        this.results = bm.predict(in, createBaseDataStructureSupplier(this.template));
    }

    /**
     * Performs a margin prediction using the provided model.
     * @param bm the {@link Modeler} to use
     * @param in the data on which to perform the prediction
     * @throws Exception could run except when the library fails
     */
    public void predictMarginResults(Modeler bm, IEnumerable<BaseDataStructure> in) throws Exception {
        this.results = bm.predict_margin(in, createBaseDataStructureSupplier(this.template));
    }

    /**
     * Sets the validations input params.
     * @param validationInputParams the input params
     */
    public void setValidationInputParams(ConfigReader.ValidationInputParams validationInputParams) {
        this.validationInputParams = validationInputParams;
    }

    /**
     * Return the validations input params.
     * @return the input params
     */
    public ConfigReader.ValidationInputParams getValidationInputParams() {
        return validationInputParams;
    }

    public Map<String, String> getModelInfo() {
        return validationInputParams.getModelInfo();
    }

    /**
     * Sorts the output scores.
     * @return sorted output scores
     */
    private List<BaseDataStructure> getSortedScores() {
        // Sorts the cached list in place, so getOutputData and getResults also return the sorted
        // order afterwards.
        List<BaseDataStructure> scores = (List<BaseDataStructure>) getOutputData();

        // Sorting happens when there is a series id or a forecast distance; otherwise the rows keep
        // the order they were produced in.
        if (validationInputParams.haveForecastDistance() || validationInputParams.haveSeriesId()) {
            Comparator<BaseDataStructure> comparator = new Comparator<BaseDataStructure>() {
                @Override
                public int compare(BaseDataStructure a, BaseDataStructure b) {

                    // Order is timestamp, then series id, then forecast distance; for example rows
                    // at the same timestamp for series "a" and "b" put "a" first.
                    if (a.timestamp != b.timestamp) {
                        return Long.compare(a.timestamp, b.timestamp);
                    }

                    // Series ids are compared only when they differ, and a null seriesId on a
                    // would throw here.
                    if (validationInputParams.haveSeriesId() && !a.seriesId.equals(b.seriesId)) {
                        return a.seriesId.compareTo(b.seriesId);
                    }

                    return Double.compare(a.forecast_distance, b.forecast_distance);
                }
            };
            scores.sort(comparator);
        }
        return scores;
    }

    @Override
    public void writeToStream(
            DataOutputStream dos,
            CheckVertex.BaseParam in,
            CheckVertex.BaseParam out
    ) throws IOException {

        // The boost value is written only when this vertex adds it: the input lacks it and the
        // output has it.
        boolean isPredictionToBoost = !in.hasPredictionsToBoost && out.hasPredictionsToBoost;

        for (BaseDataStructure bsdOut : getSortedScores()) {

            // Rows rejected by the validation params are skipped entirely, so nothing for them
            // reaches the stream.
            if (!getValidationInputParams().includeOutput(bsdOut)) {
                continue;
            }

            // Sparse layout per row is the non-zero count, then all column indices, then all
            // values as raw double bits; for 2 non-zeros that is 4 + 2*4 + 2*8 = 28 bytes.
            if (out.isSparse) {
                SparseDoubleArray out_vec = (SparseDoubleArray) bsdOut.d;
                int nnz = out_vec.getNnz();
                int[] index = out_vec.getColIndices();
                double[] data = out_vec.getData();

                dos.writeInt(nnz);
                for (int i = 0; i < nnz; ++i)
                    dos.writeInt(index[i]);
                for (int i = 0; i < nnz; ++i)
                    dos.writeLong(Double.doubleToLongBits(data[i]));
            } else {
                // Dense layout writes every column as 8 bytes of raw double bits, with no length
                // prefix, so the reader must know the column count.
                for (int i = 0; i < bsdOut.d.size(); ++i)
                    dos.writeLong(Double.doubleToLongBits(bsdOut.d.get(i)));
            }

            // Each string is length-prefixed with its UTF-8 byte count, not its character count; s
            // must hold at least numString entries.
            for (int i = 0; i < out.numString; ++i) {
                byte[] data = bsdOut.s[i].getBytes(StandardCharsets.UTF_8);
                dos.writeInt(data.length);
                dos.write(data, 0, data.length);
            }

            if (isPredictionToBoost) {
                dos.writeLong(Double.doubleToLongBits(bsdOut.predictions_to_boost));
            }

            // Flushed after every row so each record is fully written before the next is produced.
            dos.flush();
        }
    }

    /**
     * Verifies that two outputs are similar to each other.
     * @param other the second vertex output with which to make a similarity comparison
     */
    @Override
    public void checkEquality(VertexOutput other) {

        StringBuilder message = new StringBuilder();
        List<BaseDataStructure> thisScores = getSortedScores();
        // The other output must be a TSVertexOutput; rows are matched by index after both lists
        // are sorted the same way.
        List<BaseDataStructure> thatScores = ((TSVertexOutput)other).getSortedScores();

        if (thisScores.size() != thatScores.size()) {
            throw new RuntimeException(String.format("Row counts do not match: %d != %d", thisScores.size(), thatScores.size()));
        }

        // Both lists have the same size here, so rows are compared pairwise by index.
        for (int i = 0; i < thisScores.size(); i++) {
            BaseDataStructure thisBsd = thisScores.get(i);
            BaseDataStructure thatBsd = thatScores.get(i);

            if (thisBsd.d.numCols() != thatBsd.d.numCols()) {
                message.append(String.format("Doubles lengths do not match: %d != %d", thisBsd.d.numCols(), thatBsd.d.numCols()));
            }

            if (thisBsd.s.length != thatBsd.s.length) {
                message.append(String.format("Strings lengths do not match: %d != %d", thisBsd.s.length, thatBsd.s.length));
            }

            for (int j = 0; j < thisBsd.d.numCols(); ++j) {
                // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike
                // ==.
                if (Double.compare(thisBsd.d.get(j), thatBsd.d.get(j)) != 0) {
                    message.append(String.format("Doubles value %d mismatch: %.3f != %.3f", j, thisBsd.d.get(j), thatBsd.d.get(j)));
                }
            }

            for (int j = 0; j < thisBsd.s.length; ++j) {
                if (!thisBsd.s[j].equals(thatBsd.s[j])) {
                    message.append(String.format("Strings value %d mismatch: %s != %s", j, thisBsd.s[j], thatBsd.s[j]));
                }
            }

            // Fails on the first row that has any mismatch, with all of that row's differences in
            // one message.
            if (message.length() > 0) {
                throw new RuntimeException(message.toString());
            }
        }
    }

    public static Supplier<BaseDataStructure> createBaseDataStructureSupplier(BaseDataStructure source) {
        return new StructureSupplier(source);
    }

    /**
     * Serializable so suppliers can be passed along with the work that uses them; the template it
     * holds is serialized with it.
     */
    private static class StructureSupplier implements Supplier<BaseDataStructure>, Serializable {

        private final BaseDataStructure source;

        private StructureSupplier(BaseDataStructure source) {
            this.source = source;
        }

        @Override
        public BaseDataStructure get() {
            // A new copy on each call keeps output rows independent of the template and of each
            // other.
            return new BaseDataStructure(source);
        }

    }

}

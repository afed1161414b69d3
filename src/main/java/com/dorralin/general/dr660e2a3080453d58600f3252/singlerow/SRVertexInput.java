/*
 * Carries one row of model input into a shared BaseDataStructure, and reads rows or whole
 * structures from a binary stream. Each constructor fixes the double and string predictor names
 * together with a name-to-position map for each; the names come from a parameter stream, from a
 * rating table, or not at all. merge combines two inputs so that rows laid out in one input's
 * column order land in the other input's structure by name. set copies a Row into the structure,
 * fills offset, exposure, boosting predictions and series id from the configured special columns,
 * and then attaches the override values.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.singlerow;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexInput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SRVertexInput implements VertexInput<Row> {

    /**
     * Written in place by set and by the structure reader on each call, so its contents always
     * belong to the last row handled.
     */
    final BaseDataStructure dataStructure;
    /**
     * Maps each name to its position in dataStructure.d, and is used to place values whose
     * incoming order differs from the target's.
     */
    private final Map<String, Integer> mapDoublePredictors;
    private final Map<String, Integer> mapStringPredictors;
    /**
     * Count of doubles an incoming row carries; the row reader sizes SRow arrays from it.
     */
    private final int doubleSize;
    private final int stringSize;
    /**
     * Column names in the incoming row's order: entry i names row.d[i].
     */
    private final String[] doublePredictors;
    private final String[] stringPredictors;
    private final ConfigReader.ConfigColumnIndexes columnIndexes;
    /**
     * True when the incoming and target column orders match, which lets set copy whole arrays
     * instead of placing values by name.
     */
    private final boolean isSimilarDoubles;
    private final boolean isSimilarStrings;

    /**
     * The stream holds a count followed by that many names, first for doubles and then for
     * strings; each name takes its reading position. A repeated name keeps only its last position
     * in the map but appears twice in the array.
     */
    public SRVertexInput(BaseDataStructure dataStructure, DRDataInputStream disParams,
            ConfigReader.ConfigColumnIndexes columnIndexes) throws IOException {
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;
        isSimilarDoubles = true;
        isSimilarStrings = true;
        // read DP info
        doubleSize = disParams.readInt();
        mapDoublePredictors = new HashMap<>(doubleSize);
        doublePredictors = new String[doubleSize];
        for (int i = 0; i < doubleSize; i++) {
            String columnName = disParams.readString();
            mapDoublePredictors.put(columnName, i);
            doublePredictors[i] = columnName;
        }
        // read String info
        stringSize = disParams.readInt();
        mapStringPredictors = new HashMap<>(stringSize);
        stringPredictors = new String[stringSize];
        for (int i = 0; i < stringSize; i++) {
            String columnName = disParams.readString();
            mapStringPredictors.put(columnName, i);
            stringPredictors[i] = columnName;
        }
    }

    /**
     * Constructs SRVertexInput from dataStructure and its baseTask, as we already know column names
     *
     * @param dataStructure dataStructure for this input
     * @param baseTask baseTask of SRVertexInput
     */
    public SRVertexInput(BaseDataStructure dataStructure, ConfigReader.ConfigColumnIndexes columnIndexes,
        IRatingTable baseTask) {
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;
        isSimilarDoubles = true;
        isSimilarStrings = true;
        // read DP info
        doubleSize = baseTask.getDoublePredictors().length;
        mapDoublePredictors = baseTask.getDoublePredictorsMap();
        doublePredictors = baseTask.getDoublePredictors();
        // read String info
        stringSize = dataStructure.s.length;
        mapStringPredictors = baseTask.getStringPredictorsMap();
        stringPredictors = baseTask.getStringPredictors();
    }

    /**
     * Constructs SRVertexInput from dataStructure without any extra details
     * (description like # of inputs, DP names, etc.)
     *
     * @param dataStructure dataStructure for this input
     */
    public SRVertexInput(BaseDataStructure dataStructure, ConfigReader.ConfigColumnIndexes columnIndexes) {
        // With no names, the maps stay empty, so set depends on its bulk-copy paths, which the two
        // flags being true enable.
        this.dataStructure = dataStructure;
        this.columnIndexes = columnIndexes;
        isSimilarDoubles = true;
        isSimilarStrings = true;
        // read DP info
        doubleSize = dataStructure.d.size();
        mapDoublePredictors = Collections.emptyMap();
        doublePredictors = new String[0];
        // read String info
        stringSize = dataStructure.s.length;
        mapStringPredictors = Collections.emptyMap();
        stringPredictors = new String[0];
    }

    /**
     * Shares the name arrays, maps and flags of from by reference, giving a second input over a
     * different structure with the same column layout.
     */
    SRVertexInput(BaseDataStructure dataStructure, SRVertexInput from) {
        this.dataStructure = dataStructure;
        mapDoublePredictors = from.mapDoublePredictors;
        mapStringPredictors = from.mapStringPredictors;
        doubleSize = from.doubleSize;
        stringSize = from.stringSize;
        isSimilarDoubles = from.isSimilarDoubles;
        isSimilarStrings = from.isSimilarStrings;
        doublePredictors = from.doublePredictors;
        stringPredictors = from.stringPredictors;
        columnIndexes = from.columnIndexes;
    }

    /**
     * Keeps origin's target structure and name-to-position maps but takes blender's sizes and
     * incoming name order, so later rows arrive in blender's layout. Example: with origin names
     * [a, b] and blender names [b, a], the flag is false, and set places row.d = [5, 7] as d[1] =
     * 5 and d[0] = 7.
     */
    private SRVertexInput(SRVertexInput origin, SRVertexInput blender) {
        this.dataStructure = origin.dataStructure;
        this.mapDoublePredictors = origin.mapDoublePredictors;
        this.mapStringPredictors = origin.mapStringPredictors;
        this.doubleSize = blender.doubleSize;
        this.stringSize = blender.stringSize;
        this.isSimilarDoubles = Arrays.equals(origin.doublePredictors, blender.doublePredictors);
        this.isSimilarStrings = Arrays.equals(origin.stringPredictors, blender.stringPredictors);
        this.doublePredictors = blender.doublePredictors;
        this.stringPredictors = blender.stringPredictors;
        this.columnIndexes = blender.columnIndexes;
    }

    @Override
    public String[] getDoublePredictors() {
        return doublePredictors;
    }

    @Override
    public String[] getStringPredictors() {
        return stringPredictors;
    }

    @Override
    /**
     * Setting SRVertexInput.dataStructure by taking all values from DP arguments in
     * their proper order.
     *
     * Complexity: O(|DP|+|DS|)
     * where |DP| is number of DP input features
     *   and |DS| is the size of DataStructure
     *
     * @param row with actual values
     * @param overrideDpFeatures is map containing key-value pairs with overridden features
     */
    public void set(Row row, Map<String, Object> overrideDpFeatures) {
        // Nothing is copied when the row has no doubles or the target has none. Otherwise the
        // first matching branch wins, and sparse SRow input is checked first.
        if (row.d != null && dataStructure.d.size() > 0) {
            if (dataStructure.d instanceof SparseDoubleArray && row instanceof SRow) {
                // Zeroing first stops entries absent from this row from keeping the previous row's
                // values.
                dataStructure.d.zero();
                for (int i = 0; i < ((SRow)row).idx.length; i++) {
                    dataStructure.d.set(((SRow)row).idx[i], row.d[i]);
                }
            } else if (dataStructure.d instanceof DenseDoubleArray && isSimilarDoubles) {
                // row.d must hold at least dataStructure.d.size() values or arraycopy throws;
                // trailing extra values, such as special fields, are left out.
                System.arraycopy(row.d,
                    0,
                    ((DenseDoubleArray)(dataStructure.d)).getData(),
                    0,
                    dataStructure.d.size());
            } else {
                // Names that are missing from the target map are skipped, as are mapped positions
                // beyond the target's size.
                for (int i = 0; i < row.d.length; i++) {
                    String featureName = doublePredictors[i];
                    if (mapDoublePredictors.containsKey(featureName)) {
                        int index = mapDoublePredictors.get(featureName);
                        if (index < dataStructure.d.size()) {
                            dataStructure.d.set(index, row.d[i]);
                        }
                    }
                }
            }
        }

        if (row.s != null && dataStructure.s.length > 0) {
            // As with doubles, the bulk copy needs row.s to be at least as long as the target
            // array.
            if (isSimilarStrings) {
                System.arraycopy(row.s,
                    0,
                    dataStructure.s,
                    0,
                    dataStructure.s.length);
            } else {
                // Strings whose names the target map does not know are skipped.
                for (int i = 0; i < row.s.length; i++) {
                    String featureName = stringPredictors[i];
                    if (mapStringPredictors.containsKey(featureName)) {
                        int index = mapStringPredictors.get(featureName);
                        dataStructure.s[index] = row.s[i];
                    }
                }
            }
        }

        // This runs after the copy. The offset is reset and then summed again for each row.
        fillSpecialFeatures(row);

        // The override map is stored by reference and replaces the previous row's map.
        dataStructure.overrideValues = overrideDpFeatures;
    }

    /**
     * Each special column index from the config picks a name in the incoming order, and that
     * name's mapped position is then read from row.d or row.s. Nothing runs when the row has no
     * doubles, so such a row leaves these fields as the previous row set them.
     */
    private void fillSpecialFeatures(Row row) {
        if (row.d != null) {
            if (columnIndexes.offset.size() > 0) {
                // The offset is reset only when offset columns exist, and then the values of all
                // of them are summed. Example: two offset columns holding 1.5 and 0.5 give an
                // offset of 2.0.
                dataStructure.offset = 0;
            }
            for (int i : columnIndexes.offset) {
                String featureName = doublePredictors[i];
                if (!mapDoublePredictors.containsKey(featureName)) {
                    continue;
                }
                int index = mapDoublePredictors.get(featureName);
                dataStructure.offset += row.d[index];
            }

            if (columnIndexes.hasExposure()) {
                String featureName = doublePredictors[columnIndexes.exposure];
                // A name the target map lacks gives -1, which leaves exposure unchanged.
                int index = mapDoublePredictors.getOrDefault(featureName, -1);
                if (index > -1) {
                    dataStructure.exposure = row.d[index];
                }
            }

            if (columnIndexes.hasPredictionsToBoost()) {
                String featureName = doublePredictors[columnIndexes.predictionsToBoost];
                int index = mapDoublePredictors.getOrDefault(featureName, -1);
                if (index > -1) {
                    dataStructure.predictions_to_boost = row.d[index];
                }
            }

            if (columnIndexes.hasSeriesId()) {
                // Numeric series ids are truncated to a long and given a ".0" suffix, so 42.9
                // becomes "42.0".
                if (columnIndexes.isSeriesIdNumeric) {
                    String featureName = doublePredictors[columnIndexes.seriesId];
                    int index = mapDoublePredictors.getOrDefault(featureName, -1);
                    dataStructure.seriesId = ((long) row.d[index]) + ".0";
                } else {
                    String featureName = stringPredictors[columnIndexes.seriesId];
                    int index = mapStringPredictors.getOrDefault(featureName, -1);
                    dataStructure.seriesId = row.s[index];
                }
            }
        }
    }

    /**
     * Reads the fields in a fixed order: doubles, strings, one offset, exposure, boosting
     * predictions, then forecast distance. The writer must use the same order, because nothing in
     * the stream marks which fields are present. The result wraps a copy of the filled structure,
     * so this instance's structure can be refilled on the next call.
     */
    @Override
    public VertexInput<Row> readFromStream(DRDataInputStream dis,
                                             CheckVertex.BaseParam baseParam,
                                             int numOffset,
                                             boolean hasExposure,
                                             boolean hasForecastDistance) throws IOException {
        if (baseParam.numDouble > 0) {
            if (baseParam.isSparse) {
                // A new sparse array of the same width replaces d, which clears entries from
                // earlier reads; the stream gives a count followed by index/value pairs.
                dataStructure.d = new SparseDoubleArray(dataStructure.d.numCols());
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    int index = dis.readInt();
                    double value = dis.readDouble();
                    dataStructure.d.set(index,
                                        SRDataContainer.transformInput(baseParam.inputTransformType, value));
                }
            } else {
                // Dense reads take exactly as many values as the existing array holds, each passed
                // through transformInput with the configured transform type.
                for (int i = 0; i < dataStructure.d.size(); i++) {
                    dataStructure.d.set(
                        i, SRDataContainer.transformInput(
                            baseParam.inputTransformType, dis.readDouble()));
                }
            }
        }

        if (baseParam.numString > 0) {
            for (int i = 0; i < dataStructure.s.length; i++) {
                dataStructure.s[i] = dis.readString();
            }
        }

        if (numOffset > 0) {
            dataStructure.offset = dis.readDouble();
        }
        if (hasExposure) {
            dataStructure.exposure = dis.readDouble();
        }
        if (baseParam.hasPredictionsToBoost) {
            dataStructure.predictions_to_boost = dis.readDouble();
        }
        if (hasForecastDistance) {
            dataStructure.forecast_distance = dis.readDouble();
        }

        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(dataStructure);
        return new SRVertexInput(copy, this.columnIndexes);
    }

    /**
     * Elements must be SRow: the runtime array type rejects other Row instances with an
     * ArrayStoreException.
     */
    @Override
    public Row[] createInputs(int size) {
        return new SRow[size];
    }

    @Override
    public Serializable getInputData() {
        return dataStructure;
    }

    /**
     * Inputs of any other kind are ignored, and this input is returned unchanged.
     */
    @Override
    public VertexInput<Row> merge(VertexInput<Row> blender) {
        if (!(blender instanceof SRVertexInput)) {
            return this;
        }

        return new SRVertexInput(this, (SRVertexInput) blender);
    }

    /**
     * Example, dense case: with doubleSize 5, getDoubleSpecialFields returning 2, one offset
     * column, exposure and forecast distance, d has 6 slots. Three variables fill slots 0 to 2,
     * the offset fills slot 3, exposure slot 4 and forecast distance slot 5.
     */
    @Override
    /**
     * Reading the next row from input stream into SRow.
     */
    public Row readFromStream(DRDataInputStream dis) throws IOException {
        SRow inputRow = new SRow();
        int additionalDoubles = columnIndexes.getDoubleSpecialFields();
        try {
            int dblIndex = 0;
            // read doubles
            if (dataStructure.d instanceof DenseDoubleArray) {
                // doubleSize already includes the special fields, so only the forecast slot is
                // added.
                inputRow.d = new double[doubleSize + (columnIndexes.hasForecastDistance() ? 1 : 0)];
                int doubleVarSize = doubleSize - additionalDoubles;
                for (int i = 0; i < doubleVarSize; i++) {
                    inputRow.d[dblIndex++] = dis.readDouble();
                }
            } else {
                int len = dis.readInt();
                // In sparse rows the values fill positions 0 to len-1, and dblIndex then moves
                // past them, so the special fields below fill the extra slots.
                inputRow.d = new double[len + additionalDoubles + (columnIndexes.hasForecastDistance() ? 1 : 0)];
                // idx[i] is the target column of d[i]; set relies on this pairing for SRow input.
                inputRow.idx = new int[len];
                for (int i = 0; i < len; i++) {
                    int index = dis.readInt();
                    double value = dis.readDouble();
                    inputRow.d[i] = value;
                    inputRow.idx[i] = index;
                }
                dblIndex = len;
            }

            // read strings
            inputRow.s = new String[stringSize];
            for (int i = 0; i < stringSize; i++) {
                inputRow.s[i] = dis.readString();
            }

            // One double is read for the offsets, and the position then moves past as many slots
            // as there are offset columns.
            if (columnIndexes.offset.size() > 0) {
                inputRow.d[dblIndex] = dis.readDouble();
                dblIndex += columnIndexes.offset.size();
            }
            if (columnIndexes.hasExposure()) {
                inputRow.d[dblIndex++] = dis.readDouble();
            }
            if (columnIndexes.hasForecastDistance()) {
                inputRow.d[dblIndex++] = dis.readDouble();
            }

            return inputRow;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getMessage()).append("; Details: \n")
                    .append(String.format(
                            "Error has occurred! double size: %d, string size: %d, offsets: %s, exposure: %d, forecast distance: %d",
                            doubleSize, stringSize, columnIndexes.offset,
                            columnIndexes.exposure, columnIndexes.forecastDistance))
                    .append("The next data were written: ").append(inputRow);
            throw new IOException(message.toString());
        }
    }

    /**
     * idx is filled only by sparse reads and stays null for dense rows.
     */
    public static class SRow extends Row implements Serializable {
        public int[] idx;

        @Override
        public String toString() {
            return "SRow{" +
                    "d=" + Arrays.toString(d) +
                    ", s='" + (s == null ? "null" : String.join("', '", s)) +
                    "'}";
        }
    }

    @Override
    public String toString() {
        return "SRVertexInput{" +
                "dataStructure=" + dataStructure +
                ", doubleSize=" + doubleSize +
                ", mapDoublePredictors=" + mapDoublePredictors +
                ", doublePredictors=" + Arrays.toString(doublePredictors) +
                ", stringSize=" + stringSize +
                ", mapStringPredictors=" + mapStringPredictors +
                ", stringPredictors=" + Arrays.toString(stringPredictors) +
                ", columnIndexes=" + columnIndexes +
                '}';
    }
}

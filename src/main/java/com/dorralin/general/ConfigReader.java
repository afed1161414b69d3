/*
 * Loads a model configuration from a JSON classpath resource with Gson and exposes it as a tree of
 * serializable holder types. The constructor parses the whole resource into a ConfigBluePrint,
 * then copies its configModelProps into a ConfigModel whose type string is resolved through
 * Constants.Model. ConfigColumnIndexes and ValidationInputParams describe the layout of numeric
 * input columns, while ConfigVertex, ConfigInput and ConfigOutput describe each node of a
 * blueprint. ValidationInputParams is filled in two stages: JSON or setters supply offsets and
 * indexes, and initialize reads the per-batch header from a DRDataInputStream; its dates can then
 * be overridden per thread.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.iterable.IEnumerable;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the parsed blueprint and the model summary built from it; both are final and set once in
 * the constructor.
 */
public class ConfigReader implements Serializable {

    private final ConfigModel configModel;
    private final ConfigBluePrint configBluePrint;

    /**
     * getResourceAsStream resolves the path relative to this class's package unless it begins with
     * a slash, so it names a classpath resource, not a file on disk. configModelProps must be
     * present in the JSON because its fields are read straight after parsing.
     */
    ConfigReader(String filePath) {
        Gson json;
        json = new Gson();
        // Gson maps JSON keys onto ConfigBluePrint fields by their Java names, so renaming a field
        // there changes which key it is read from.
        configBluePrint = json.fromJson(new InputStreamReader(getClass().getResourceAsStream(filePath)), ConfigBluePrint.class);
        configModel = new ConfigModel(configBluePrint.configModelProps.lid,
                configBluePrint.configModelProps.type,
                configBluePrint.configModelProps.labels);
    }

    ConfigModel getConfigModel() {
        return configModel;
    }

    public ConfigBluePrint getConfigBluePrint() {
        return configBluePrint;
    }


    public ConfigColumnIndexes getConfigColumnIndexes() {
        return configBluePrint.configColumnIndexes;
    }


    public ValidationInputParams getValidationInputParams() {
        return configBluePrint.validationInputParams;
    }

    /**
     * Model summary; an unrecognised or absent type string becomes Model.NON_IMPLEMENTED rather
     * than raising an error.
     */
    public static class ConfigModel implements Serializable {

        final List<String> lid;
        public final Constants.Model type;
        public final List<String> classLabels;

        ConfigModel(List<String> lid, String type, List<String> classLabels) {
            this.lid = lid;
            this.type = Constants.Model.fromString(type);

            this.classLabels = classLabels;
        }

        /**
         * Supplies an immutable empty label list, so classLabels is not null when built through
         * this constructor.
         */
        ConfigModel(List<String> lid, String type) {
            this(lid, type, Collections.emptyList());
        }

    }

    /**
     * Column positions within the numeric input. Fields that columnBuilder does not set keep the
     * Java defaults of 0, false and null.
     */
    public static class ConfigColumnIndexes implements Serializable {

        public List<Integer> offset;
        public int exposure;
        public int forecastDistance;
        public int targetIndex;
        public int seriesIdIndex;
        public boolean isSeriesIdNumeric;
        public String forecastPoint;
        public String start;
        public String end;

        /**
         * Any value of 0 or more counts as present; -1 or any other negative marks the column as
         * missing.
         */
        public boolean hasExposure() {
            return exposure > -1;
        }

        public boolean hasForecastDistance() {
            return forecastDistance > -1;
        }

        /**
         * Sets only the three fields used by getDoubleSpecialFields and the has checks; the rest
         * stay at their defaults.
         */
        public static ConfigColumnIndexes columnBuilder(List<Integer> offset, int exposure, int forecastDistance) {
            ConfigColumnIndexes configColumn = new ConfigColumnIndexes();
            configColumn.offset = offset;
            configColumn.exposure = exposure;
            configColumn.forecastDistance = forecastDistance;
            return configColumn;
        }

        /**
         * Counts one for exposure when present plus one per offset; exposure 4 with offset [7, 8]
         * gives 1 + 2 = 3. offset must be non-null, even when it is empty.
         */
        public int getDoubleSpecialFields() {
            return (this.hasExposure() ? 1 : 0) + this.offset.size();
        }
    }

    /**
     * Top-level JSON shape. Gson creates it through the implicit no-arg constructor, so when the
     * JSON has no validationInputParams key the field keeps its new empty instance. dpOutput can
     * be replaced after parsing through setDpOutput.
     */
    public static class ConfigBluePrint implements Serializable {
        String pid;
        Map<String, String> metaInfo;
        List<Integer> fdRange;
        List<String> submodelsConfigs;
        ConfigColumnIndexes configColumnIndexes;
        boolean isTS;
        ValidationInputParams validationInputParams = new ValidationInputParams();
        IEnumerable<BaseDataStructure> dpOutput;
        ConfigModelProps configModelProps;

        /**
         * Package-private with no getter, so only code in this package reads the vertex lists.
         */
        List<List<ConfigVertex>> blueprints;

        public Map<String, String> getMetaInfo() {
            return metaInfo;
        }

        public ValidationInputParams getValidationInputParams() {
            return validationInputParams;
        }

        public IEnumerable<BaseDataStructure> getDpOutput() {
            return dpOutput;
        }

        public List<Integer> getFdRange() {
            return fdRange;
        }

        public List<String> getSubmodelsConfigs() {
            return submodelsConfigs;
        }

        public void setDpOutput(IEnumerable<BaseDataStructure> dpOutput) {
            this.dpOutput = dpOutput;
        }
    }

    /**
     * Raw JSON form of the model summary; type stays a string here and is converted only when
     * ConfigModel is built from it.
     */
    public static class ConfigModelProps implements Serializable {
        String type;
        List<String> lid;
        List<String> labels;

    }

    /**
     * Equality compares parents, info, input and output layouts by content, so two vertices built
     * from the same arguments are equal.
     */
    public static class ConfigVertex implements Serializable {
        public List<String> parents;
        public Map<String, String> info;
        public ConfigInput configInput;
        public ConfigOutput configOutput;

        /**
         * Builds a vertex in code instead of from JSON. info receives the keys code, type and
         * name; the input's qtyDouble, qtyString and addPredictionToBoost stay null and both
         * transform types stay empty strings. parents comes from Arrays.asList, so the list is
         * fixed-size and backed by the passed array.
         */
        public static ConfigVertex vertexBuilder(String vertexName, String vertexType, String vertexCode,
                                                 String[] parents, int numDoubleOutput, int numStringOutput, boolean isSparseOutput,
                                                 boolean isSinglePrecisionOutput, int numDoubleInput, int numStringInput,
                                                 boolean isSparseInput, boolean isSinglePrecisionInput, int[][] srcStartDouble, int[][] destStartDouble,
                                                 int[][] srcStartString, int[][] destStartString) {
            ConfigVertex configVertex = new ConfigVertex();

            configVertex.parents = Arrays.asList(parents);
            // The map is an anonymous HashMap subclass, but map equality compares entries only, so
            // it still equals a plain map with the same three entries.
            configVertex.info = new HashMap<String, String>() {{
                put("code", vertexCode);
                put("type", vertexType);
                put("name", vertexName);
            }};
            ConfigInput configInput = new ConfigInput();
            configInput.numDouble = numDoubleInput;
            configInput.numString = numStringInput;
            configInput.isSparse = isSparseInput;
            configInput.isSinglePrecision = isSinglePrecisionInput;
            configInput.srcStartDouble = srcStartDouble;
            configInput.destStartDouble = destStartDouble;
            configInput.srcStartString = srcStartString;
            configInput.destStartString = destStartString;
            configVertex.configInput = configInput;

            ConfigOutput configOutput = new ConfigOutput();
            configOutput.numDouble = numDoubleOutput;
            configOutput.numString = numStringOutput;
            configOutput.isSparse = isSparseOutput;
            configOutput.isSinglePrecision = isSinglePrecisionOutput;
            configVertex.configOutput = configOutput;

            return configVertex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigVertex configVertex = (ConfigVertex) o;
            return Objects.equals(parents, configVertex.parents) &&
                    Objects.equals(info, configVertex.info) &&
                    Objects.equals(configInput, configVertex.configInput) &&
                    Objects.equals(configOutput, configVertex.configOutput);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parents, info, configInput, configOutput);
        }
    }

    /**
     * Input layout of a vertex: sparsity, precision and counts of double and string columns plus
     * two-dimensional start tables. equals compares the tables by content with Arrays.deepEquals
     * and does not compare qtyDouble or qtyString.
     */
    public static class ConfigInput implements Serializable {

        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int[][] srcStartDouble;
        public int[][] destStartDouble;
        public int[][] qtyDouble;
        public int numString;
        public int[][] srcStartString;
        public int[][] destStartString;
        public int[][] qtyString;
        public List<Boolean> addPredictionToBoost;
        public String inputTransformType = "";

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigInput configInput = (ConfigInput) o;
            return isSparse == configInput.isSparse &&
                    isSinglePrecision == configInput.isSinglePrecision &&
                    numDouble == configInput.numDouble &&
                    numString == configInput.numString &&
                    Arrays.deepEquals(srcStartDouble, configInput.srcStartDouble) &&
                    Arrays.deepEquals(destStartDouble, configInput.destStartDouble) &&
                    Arrays.deepEquals(srcStartString, configInput.srcStartString) &&
                    Arrays.deepEquals(destStartString, configInput.destStartString) &&
                    Objects.equals(addPredictionToBoost, configInput.addPredictionToBoost) &&
                    Objects.equals(inputTransformType, configInput.inputTransformType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSparse, isSinglePrecision, numDouble, srcStartDouble, destStartDouble, numString, srcStartString, destStartString, addPredictionToBoost, inputTransformType);
        }
    }

    /**
     * equals calls outputTransformType.equals directly, so that field must be non-null on the
     * receiver; the empty-string default keeps it so unless it is overwritten with null.
     */
    public static class ConfigOutput implements Serializable {

        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int numString;
        public String outputTransformType = "";

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfigOutput configOutput = (ConfigOutput) o;
            return isSparse == configOutput.isSparse &&
                    isSinglePrecision == configOutput.isSinglePrecision &&
                    numDouble == configOutput.numDouble &&
                    numString == configOutput.numString &&
                    outputTransformType.equals(configOutput.outputTransformType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSparse, isSinglePrecision, numDouble, numString, outputTransformType);
        }
    }

    /**
     * initialize reads only the header flags, counts and dates; offsets, the column indexes,
     * weightIndex and modelInfo come from JSON or the setters and must be in place before
     * getDoubleLength or getOffsetsCount is called, since both dereference offsets.
     */
    public static class ValidationInputParams implements Serializable {
        private int rowsCount;
        private boolean isSparse;
        private int floatCount;
        private int stringCount;
        private boolean haveOffset;
        private boolean haveExposure;
        private boolean havePredictionToBoost;
        private boolean haveForecastDistance;
        private boolean haveTarget;
        private boolean haveSeriesId;
        private boolean isSeriesIdNumeric;
        private boolean haveScales;
        private int naiveCount;
        private String predStart;
        private String predEnd;
        private String forecastPoint;
        // per-thread overrides, falling back to the values read in initialize()
        private transient ThreadLocal<String> threadPredStart = ThreadLocal.withInitial(() -> predStart);
        private transient ThreadLocal<String> threadPredEnd = ThreadLocal.withInitial(() -> predEnd);
        private transient ThreadLocal<String> threadForecastPoint = ThreadLocal.withInitial(() -> forecastPoint);

        private Integer[] offsets;
        private int exposureIndex;
        private int targetIndex;
        private int seriesIdIndex;
        private Map<String, String> modelInfo;
        private boolean haveWeight;
        private int weightIndex;

        public ValidationInputParams() {
        }

        /**
         * The ThreadLocal fields are transient, so default deserialization leaves them null;
         * recreating them here keeps the date getters and setters working on a copy that arrives
         * through Java serialization.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            threadPredStart = ThreadLocal.withInitial(() -> predStart);
            threadPredEnd = ThreadLocal.withInitial(() -> predEnd);
            threadForecastPoint = ThreadLocal.withInitial(() -> forecastPoint);
        }

        /**
         * Reads a fixed sequence: int rowsCount, boolean isSparse, int floatCount, int
         * stringCount, eight booleans from haveOffset to haveScales, int naiveCount, start and end
         * strings, then boolean haveWeight. The writer must use exactly this order, or every later
         * field is misread.
         */
        public void initialize(DRDataInputStream dis) throws IOException {
            rowsCount = dis.readInt();
            isSparse = dis.readBoolean();
            floatCount = dis.readInt();
            stringCount = dis.readInt();
            haveOffset = dis.readBoolean();
            haveExposure = dis.readBoolean();
            havePredictionToBoost = dis.readBoolean();
            haveForecastDistance = dis.readBoolean();
            haveTarget = dis.readBoolean();
            haveSeriesId = dis.readBoolean();
            isSeriesIdNumeric = dis.readBoolean();
            haveScales = dis.readBoolean();
            naiveCount = dis.readInt();
            // An empty string keeps whatever predStart already held, so a header without dates
            // leaves a value from JSON or an earlier call in place.
            String start = dis.readString();
            if (!start.isEmpty()) {
                predStart = start;
            }
            String end = dis.readString();
            if (!end.isEmpty()) {
                predEnd = end;
            }
            // The forecast point is not in the stream; clearing the shared field drops any earlier
            // value, while per-thread values already set or cached are untouched.
            forecastPoint = null;
            haveWeight = dis.readBoolean();
        }

        /**
         * Subtracts every term getDoubleLength adds except the offsets, so the result equals
         * offsets.length: floatCount 10, exposure and target present and 2 offsets give 14 - 10 -
         * 1 - 1 = 2.
         */
        public int getOffsetsCount() {
            int result = this.getDoubleLength();
            result -= this.floatCount;
            result -= this.haveExposure ? 1 : 0;
            result -= this.haveTarget ? 1 : 0;
            result -= this.isSeriesIdNumeric ? 1 : 0;
            result -= this.haveWeight ? 1 : 0;
            return result;
        }

        /**
         * Total numeric columns per row: features, one each for exposure, target, numeric series
         * id and weight, plus the offsets. floatCount 5 with exposure, weight and 1 offset gives 5
         * + 1 + 1 + 1 = 8. haveOffset is not consulted; the offsets array decides.
         */
        public int getDoubleLength() {
            int result = 0;
            result += this.floatCount;
            result += this.haveExposure ? 1 : 0;
            result += this.haveTarget ? 1 : 0;
            result += this.isSeriesIdNumeric ? 1 : 0;
            result += this.haveWeight ? 1 : 0;
            result += this.offsets.length;

            return result;
        }


        public int getRowsCount() {
            return rowsCount;
        }

        public boolean isSparse() {
            return isSparse;
        }

        public int getFloatCount() {
            return floatCount;
        }

        public int getStringCount() {
            return stringCount;
        }

        public boolean haveOffset() {
            return haveOffset;
        }

        public boolean haveExposure() {
            return haveExposure;
        }

        public boolean havePredictionToBoost() {
            return havePredictionToBoost;
        }

        public boolean haveForecastDistance() {
            return haveForecastDistance;
        }

        public boolean haveTarget() {
            return haveTarget;
        }

        public boolean haveSeriesId() {
            return haveSeriesId;
        }

        public boolean isSeriesIdNumeric() {
            return isSeriesIdNumeric;
        }

        public boolean haveWeight() {
            return haveWeight;
        }


        public int getWeightIndex() {
            return weightIndex;
        }

        public boolean haveScales() {
            return haveScales;
        }

        public int getNaiveCount() {
            return naiveCount;
        }


        /**
         * A thread's value is read from predStart the first time that thread calls get and is then
         * kept for it, so a later change by initialize does not reach threads that have already
         * read it. Setting null makes the lookup fall through to the shared field again.
         */
        public String getPredStart() {
            if (threadPredStart.get() != null) {
                return threadPredStart.get();
            }
            return predStart;
        }

        /**
         * Changes only the calling thread's value; other threads keep their own or the shared
         * field.
         */
        public void setPredStart(String predStart) {
            this.threadPredStart.set(predStart);
        }

        public String getPredEnd() {
            if (threadPredEnd.get() != null) {
                return threadPredEnd.get();
            }
            return predEnd;
        }

        public void setPredEnd(String predEnd) {
            this.threadPredEnd.set(predEnd);
        }


        public Integer[] getOffsets() {
            return offsets;
        }

        public int getExposureIndex() {
            return exposureIndex;
        }

        public int getTargetIndex() {
            return targetIndex;
        }

        public int getSeriesIdIndex() {
            return seriesIdIndex;
        }

        public Map<String, String> getModelInfo() {
            return modelInfo;
        }

        public void setOffsets(Integer[] offsets) {
            this.offsets = offsets;
        }

        public void setExposureIndex(int exposureIndex) {
            this.exposureIndex = exposureIndex;
        }

        public void setTargetIndex(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        public void setSeriesIdIndex(int seriesIdIndex) {
            this.seriesIdIndex = seriesIdIndex;
        }

        public void setWeightIndex(int weightIndex) {
            this.weightIndex = weightIndex;
        }

        public void setModelInfo(Map<String, String> modelInfo) {
            this.modelInfo = modelInfo;
        }

        public void setSeriesIdNumeric(boolean seriesIdNumeric) {
            isSeriesIdNumeric = seriesIdNumeric;
        }

        /**
         * Same lookup as getPredStart; since initialize sets the shared field to null, the result
         * is null unless this thread called setForecastPoint or first read the field while it held
         * a value.
         */
        public String getForecastPoint() {
            if (threadForecastPoint.get() != null) {
                return threadForecastPoint.get();
            }
            return forecastPoint;
        }

        public void setForecastPoint(String forecastPoint) {
            this.threadForecastPoint.set(forecastPoint);
        }

        /**
         * Prints only the header flags and counts; dates, naiveCount, haveScales, offsets and
         * indexes are left out.
         */
        @Override
        public String toString() {
            return "ValidationInputParams{" +
                    "rows_count=" + rowsCount +
                    ", is_sparse=" + isSparse +
                    ", float_count=" + floatCount +
                    ", string_count=" + stringCount +
                    ", contains_offset=" + haveOffset +
                    ", contains_exposure=" + haveExposure +
                    ", contains_prediction_to_boost=" + havePredictionToBoost +
                    ", contains_forecast_distance=" + haveForecastDistance +
                    ", contains_target=" + haveTarget +
                    ", contains_series_id=" + haveSeriesId +
                    ", is_series_id_numeric=" + isSeriesIdNumeric +
                    ", contains_weight=" + haveWeight +
                    '}';
        }
    }

}

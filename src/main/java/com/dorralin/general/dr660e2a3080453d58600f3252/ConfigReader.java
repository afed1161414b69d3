/*
 * Loads a model's JSON configuration with Gson into a ConfigBluePrint tree and builds a
 * ConfigModel from its model properties; the nested classes are the shapes that JSON maps onto.
 * ValidationInputParams is also filled from a binary DRDataInputStream header. When downsampling
 * is on, it keeps a set of series, timestamp and forecast-distance keys that later decide which
 * output rows are kept. ConfigBluePrint lazily merges meta info from sub-model configs and builds
 * a prediction interval service from a per-model JSON resource. Per-thread state (time series
 * options, data-preparation output) lives in transient ThreadLocal holders that the accessors
 * recreate on demand after Java deserialization.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the parsed blueprint and the model descriptor built from it; both are set once in the
 * constructor and never reassigned.
 */
public class ConfigReader implements Serializable {

    /**
     * Type token under which the interval deserializer is registered; getPredictionIntervalService
     * passes this same token to fromJson, so that read goes through the registered adapter.
     */
    private static final Type PREDICTION_INTERVAL_TYPE = new TypeToken<Map<String, double[]>>() {
    }.getType();

    /**
     * One static Gson instance serves the main config, every sub-model config and the prediction
     * interval file; Gson instances may be shared across threads.
     */
    private static final Gson JSON_READER = new GsonBuilder()
            .registerTypeAdapter(PREDICTION_INTERVAL_TYPE, new PredictionIntervalsDeserializer())
            .create();
    private final ConfigModel configModel;
    private final ConfigBluePrint configBluePrint;

    /**
     * Resolves the path with Class.getResourceAsStream, so a leading slash means a path from the
     * classpath root and otherwise it is relative to this class's package.
     */
    public ConfigReader(String resourcePath) {
        this(ConfigReader.class.getResourceAsStream(resourcePath));
    }

    public ConfigReader(InputStream inputStream) {
        // The reader is closed by try-with-resources, which also closes the caller's stream; the
        // JSON is always decoded as UTF-8.
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            configBluePrint = JSON_READER.fromJson(inputStreamReader, ConfigBluePrint.class);
            // configModelProps must be present in the JSON, or this dereference fails with a
            // NullPointerException.
            configModel =
                new ConfigModel(
                    configBluePrint.configModelProps.lid,
                    configBluePrint.configModelProps.type,
                    configBluePrint.configModelProps.labels,
                    configBluePrint.configModelProps.modelAggregationType
                );
        } catch (IOException e) {
            // Gson reports read and parse errors with its own unchecked exceptions, so an
            // IOException here comes from closing the reader.
            throw new UncheckedIOException(e);
        }
    }

    public ConfigModel getConfigModel() {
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
     * Raw model properties exactly as they appear in the JSON; the constructor turns them into a
     * ConfigModel, which converts the type and aggregation strings to enum values.
     */
    public static class ConfigModelProps implements Serializable {
        String type;
        List<String> lid;
        List<String> labels;
        String modelAggregationType;
    }

    /**
     * Shape of the validation input. Counts and presence flags come from the binary header read by
     * initialize, while column indexes, offsets and model info are filled through setters or from
     * JSON.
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
        private TimeSeriesOptions tsOptions;
        /**
         * Per-thread view of tsOptions. The lambda reads the field when a thread first calls get,
         * so each thread starts from whatever tsOptions holds at that moment. Being transient, it
         * is null after Java deserialization and the accessors rebuild it.
         */
        private transient ThreadLocal<TimeSeriesOptions> threadTsOptions = ThreadLocal.withInitial(() -> tsOptions);
        /**
         * Indexes of the offset columns; its length is the offset count used by getDoubleLength,
         * so it must be set before either count method is called.
         */
        private Integer[] offsets;
        private int exposureIndex;
        private int targetIndex;
        private int seriesIdIndex;
        private int timestampIndex;
        private Map<String, String> modelInfo;
        private boolean haveWeight;
        private int weightIndex;
        private String dateFormat;
        private boolean downsample;
        /**
         * Keys of the form seriesId_timestamp_forecastDistance for the rows kept when
         * downsampling; empty when downsample is false.
         */
        private Set<String> outputIndex;

        public ValidationInputParams() {
        }

        /**
         * Reads the header fields in a fixed order that must match the order the producer wrote
         * them; reading one field too many or too few shifts every later value.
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
            // An empty string in the stream stands for a missing start or end of the forecast date
            // range and becomes null before the options are built.
            String start = dis.readString();
            start = start.isEmpty() ? null : start;
            String end = dis.readString();
            end = end.isEmpty() ? null : end;
            // Only the field is replaced; threads that already called getTsOptions keep their
            // earlier per-thread value.
            tsOptions = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(start, end);
            haveWeight = dis.readBoolean();
            downsample = dis.readBoolean();
            // The set is recreated on every call, so a second initialize drops the keys of the
            // first.
            outputIndex = new HashSet<>();
            if (downsample) {
                dateFormat = dis.readString();
                // Without a series id column every key uses this placeholder, the same one
                // includeOutput uses.
                String seriesId = "<NA>";
                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    // Each entry holds an optional series id, then the forecast distance as int,
                    // then the timestamp as long. A numeric id is read as a double, truncated to
                    // long and given a .0 suffix, so 42.0 becomes "42.0"; with fd 3 and timestamp
                    // 1000 the stored key is "42.0_1000_3".
                    if (haveSeriesId && isSeriesIdNumeric) {
                        seriesId = (long) dis.readDouble() + ".0";
                    } else if (haveSeriesId) {
                        seriesId = dis.readString();
                    }
                    int fd = dis.readInt();
                    long timestamp = dis.readLong();
                    String key = String.format("%s_%s_%s", seriesId, timestamp, fd);
                    outputIndex.add(key);
                }
            }
        }

        /**
         * Subtracts every term of getDoubleLength except the offsets, so the result equals
         * offsets.length. Example: 5 floats, exposure and target present and 2 offsets give a
         * double length of 9 and an offsets count of 2.
         */
        public int getOffsetsCount() {
            int result = getDoubleLength();
            result -= floatCount;
            result -= haveExposure ? 1 : 0;
            result -= haveTarget ? 1 : 0;
            result -= isSeriesIdNumeric ? 1 : 0;
            result -= haveWeight ? 1 : 0;
            return result;
        }

        /**
         * Counts double-valued columns: the float features, one each for exposure, target, numeric
         * series id and weight, and one per offset. Throws NullPointerException if offsets was
         * never set.
         */
        public int getDoubleLength() {
            int result = 0;
            result += floatCount;
            result += haveExposure ? 1 : 0;
            result += haveTarget ? 1 : 0;
            result += isSeriesIdNumeric ? 1 : 0;
            result += haveWeight ? 1 : 0;
            result += offsets.length;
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

        public boolean downsample() {
            return downsample;
        }

        /**
         * Decides whether a scored row is kept by rebuilding the key that initialize stored. Every
         * row passes when downsample is off. Otherwise the key must match exactly, so the series
         * id text, timestamp units and forecast distance must come out as they did in the header.
         * The forecast distance is cast to int, which drops any fraction.
         */
        public boolean includeOutput(BaseDataStructure bsd) {
            if (!downsample()) {
                return true;
            }
            String seriesId = haveSeriesId ? bsd.seriesId : "<NA>";
            int fd = (int) bsd.forecast_distance;
            // dateFormat comes from the downsample header or from setDateFormat and converts the
            // row timestamp into the long units stored in the keys.
            long timestamp = TimeUtils.toDorraLinUnits(bsd.timestamp, dateFormat);
            String key = String.format("%s_%s_%s", seriesId, timestamp, fd);
            return outputIndex.contains(key);
        }

        /**
         * Same key check for a time series score; the forecast timestamp is first parsed to
         * milliseconds with dateFormat and then converted to the stored units.
         */
        public boolean includeOutput(TimeSeriesScore<Double> bsd) {
            if (!downsample()) {
                return true;
            }
            String seriesId = haveSeriesId ? bsd.getSeriesId() : "<NA>";
            int fd = bsd.getForecastDistance();
            long timestamp = TimeUtils.toDorraLinUnits(TimeUtils.toMilliseconds(bsd.getForecastTimestamp(), dateFormat),
                                                        dateFormat);
            String key = String.format("%s_%s_%s", seriesId, timestamp, fd);
            return outputIndex.contains(key);
        }

        /**
         * Returns this thread's options; when the holder is null, as after Java deserialization,
         * it is rebuilt here and seeded from the field.
         */
        public TimeSeriesOptions getTsOptions() {
            if (threadTsOptions == null) {
                threadTsOptions = ThreadLocal.withInitial(() -> this.tsOptions);
            }
            return threadTsOptions.get();
        }

        /**
         * Overrides the options for the calling thread only. If the holder has to be created here,
         * other threads get the argument as their initial value, not the tsOptions field.
         */
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            if (threadTsOptions == null) {
                threadTsOptions = ThreadLocal.withInitial(() -> tsOptions);
            }
            threadTsOptions.set(tsOptions);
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

        public int getTimestampIndex() {
            return timestampIndex;
        }

        public void setDateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
        }

        public String getDateFormat() {
            return dateFormat;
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

        public void setTimestampIndex(int timestampIndex) {
            this.timestampIndex = timestampIndex;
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
         * Prints only the header counts and flags; column indexes, offsets and time series options
         * are left out.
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

    /**
     * Column positions from the JSON config. For the fields that default to -1, that value marks
     * an absent column, and the has methods test for it.
     */
    public static class ConfigColumnIndexes implements Serializable {

        public List<Integer> offset;
        /**
         * Has no -1 default, so a config that omits it reads as column 0 and hasExposure returns
         * true.
         */
        public int exposure;
        public int predictionsToBoost = -1;
        public int forecastDistance = -1;
        public int forecastDistanceDirect = -1;
        public int targetIndex;

        public int seriesId = -1;
        public boolean isSeriesIdNumeric;
        public int datetimeIndex;
        public String forecastPoint;
        public String start;
        public String end;

        public boolean hasExposure() {
            return exposure > -1;
        }

        public boolean hasForecastDistance() {
            return forecastDistance > -1;
        }

        public boolean hasSeriesId() {
            return seriesId > -1;
        }

        public boolean hasPredictionsToBoost() {
            return predictionsToBoost > -1;
        }

        /**
         * Builds a minimal index set. Fields not passed keep their defaults, so series id,
         * prediction to boost and direct forecast distance are absent, while target and datetime
         * are 0.
         */
        public static ConfigColumnIndexes columnBuilder(List<Integer> offset, int exposure, int forecastDistance) {
            ConfigColumnIndexes configColumn = new ConfigColumnIndexes();
            configColumn.offset = offset;
            configColumn.exposure = exposure;
            configColumn.forecastDistance = forecastDistance;
            return configColumn;
        }

        /**
         * Number of special double columns: one for exposure when present plus one per offset;
         * offset must be non-null.
         */
        public int getDoubleSpecialFields() {
            return (hasExposure() ? 1 : 0) + offset.size();
        }
    }

    /**
     * Top-level JSON shape; the package-private fields are filled by Gson, matched by field name.
     */
    public static class ConfigBluePrint implements Serializable {

        String pid;
        Map<String, String> segmentToProjectMapping;
        Map<String, String> metaInfo;
        List<Integer> fdRange;
        List<String> submodelsConfigs;
        ConfigColumnIndexes configColumnIndexes;
        boolean isTS;

        public boolean isTS() {
            return isTS;
        }

        /**
         * Default instance that stays in place when the JSON has no such key.
         */
        ValidationInputParams validationInputParams = new ValidationInputParams();

        String segmentColumn;
        /**
         * Per-thread data-preparation output; transient, so it is null after Java deserialization
         * until setDpOutput recreates it.
         */
        transient ThreadLocal<IEnumerable<BaseDataStructure>> dpOutput = new ThreadLocal<>();
        ConfigModelProps configModelProps;

        /**
         * Blueprint graph as nested lists of vertices, read directly from the JSON.
         */
        List<List<ConfigVertex>> blueprints;

        /**
         * On a segmented config (both a segment mapping and sub-model config paths present) with
         * no metaInfo of its own, merges the sub-models' meta info on the first call. The result
         * is cached in metaInfo, so later calls return it without rereading the files. Otherwise
         * returns the JSON value, which may be null.
         */
        public Map<String, String> getMetaInfo() {
            if (segmentToProjectMapping != null && submodelsConfigs != null && metaInfo == null) {
                metaInfo = getCombinedMetaInfo();
            }
            return metaInfo;
        }

        @SuppressWarnings("common-java:DuplicatedBlocks")
        private Map<String, String> getCombinedMetaInfo() {
            Map<String, String> combinedMetaInfo = new HashMap<>();
            // Each sub-model config is a classpath resource parsed with the same Gson instance.
            // putAll runs in list order, so when several sub-models share a key the last one wins.
            for (String submodelsConfig : submodelsConfigs) {
                InputStream resourceAsStream = getClass().getResourceAsStream(submodelsConfig);
                try (InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream,
                                                                                 StandardCharsets.UTF_8)) {
                    ConfigBluePrint configBluePrint = JSON_READER.fromJson(inputStreamReader, ConfigBluePrint.class);
                    combinedMetaInfo.putAll(configBluePrint.metaInfo);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Per-model identity entries are removed, so the merged map carries no single
            // sub-model's id or name.
            combinedMetaInfo.remove("Model-ID");
            combinedMetaInfo.remove("Project-ID");
            combinedMetaInfo.remove("Model-Name");
            return combinedMetaInfo;
        }

        /**
         * Loads intervals for time series models from /dr<first model
         * id>/prediction_intervals.json; for lid ["abc"] the path is
         * /drabc/prediction_intervals.json. Throws for configs that are not time series.
         */
        public PredictionIntervalService getPredictionIntervalService() {
            if (!isTS) {
                throw new UnsupportedOperationException("Only Time Series models support prediction intervals");
            }
            String modelId = configModelProps.lid.get(0);
            String predictionIntervalsPath = String.format("/dr%s/prediction_intervals.json", modelId);
            InputStream is = this.getClass().getResourceAsStream(predictionIntervalsPath);
            Map<String, double[][]> intervals;
            // A missing resource makes the reader constructor fail, and that failure is caught
            // below like any parse error.
            try (InputStreamReader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                intervals = JSON_READER.fromJson(inputStreamReader, PREDICTION_INTERVAL_TYPE);
            } catch (Exception e) {
                // Returns null instead of throwing when the file is missing or unreadable, so
                // callers must check for null.
                return null;
            }
            // The trend flag comes from meta info, which for segmented configs is the merged
            // sub-model map; a missing key means false.
            boolean exponentialTrend = Boolean.parseBoolean(getMetaInfo()
                                                                 .getOrDefault("Exponential-Trend", "false"));
            return new InMemoryPredictionIntervalService(intervals, exponentialTrend);
        }

        public ValidationInputParams getValidationInputParams() {
            return validationInputParams;
        }

        public List<Integer> getFdRange() {
            return fdRange;
        }

        public List<String> getSubmodelsConfigs() {
            return submodelsConfigs;
        }

        /**
         * Null when this thread never set a value or the holder was dropped by Java
         * deserialization.
         */
        public IEnumerable<BaseDataStructure> getDpOutput() {
            return dpOutput == null ? null : dpOutput.get();
        }

        public void setDpOutput(IEnumerable<BaseDataStructure> dpOutput) {
            if (this.dpOutput == null) {
                this.dpOutput = new ThreadLocal<>();
            }
            this.dpOutput.set(dpOutput);
        }
    }

    /**
     * One node of a blueprint: parent names, an info map with code, type and name, and its input
     * and output layouts.
     */
    public static class ConfigVertex implements Serializable {

        public List<String> parents;
        public Map<String, String> info;
        public ConfigInput configInput;
        public ConfigOutput configOutput;

        /**
         * Builds a vertex in code instead of from JSON. The input's qty arrays and
         * addPredictionToBoost stay null, and both transform types stay empty strings.
         */
        public static ConfigVertex vertexBuilder(
            String vertexName,
            String vertexType,
            String vertexCode,

            String[] parents,

            int numDoubleOutput,
            int numStringOutput,
            boolean isSparseOutput,
            boolean isSinglePrecisionOutput,

            int numDoubleInput,
            int numStringInput,
            boolean isSparseInput,
            boolean isSinglePrecisionInput,

            int[][] srcStartDouble,
            int[][] destStartDouble,

            int[][] srcStartString,
            int[][] destStartString
        ) {
            ConfigVertex configVertex = new ConfigVertex();
            // Arrays.asList returns a fixed-size list backed by the parents array, so later writes
            // to that array show up here.
            configVertex.parents = Arrays.asList(parents);
            // Double-brace initialisation creates an anonymous HashMap subclass; equals still
            // compares entries only, so it matches a plain map read from JSON.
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

        /**
         * Vertices are equal when parents, info and both layouts are equal, so a built vertex
         * equals a parsed one that holds the same values.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ConfigVertex configVertex = (ConfigVertex) o;
            return Objects.equals(parents, configVertex.parents) && Objects.equals(info, configVertex.info) &&
                   Objects.equals(configInput, configVertex.configInput) &&
                   Objects.equals(configOutput, configVertex.configOutput);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parents, info, configInput, configOutput);
        }
    }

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

        /**
         * Compares the mapping arrays by content with deepEquals. qtyDouble and qtyString are left
         * out of both equals and hashCode, so inputs that differ only there are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ConfigInput configInput = (ConfigInput) o;
            return isSparse == configInput.isSparse && isSinglePrecision == configInput.isSinglePrecision &&
                   numDouble == configInput.numDouble && numString == configInput.numString &&
                   Arrays.deepEquals(srcStartDouble, configInput.srcStartDouble) &&
                   Arrays.deepEquals(destStartDouble, configInput.destStartDouble) &&
                   Arrays.deepEquals(srcStartString, configInput.srcStartString) &&
                   Arrays.deepEquals(destStartString, configInput.destStartString) &&
                   Objects.equals(addPredictionToBoost, configInput.addPredictionToBoost) &&
                   Objects.equals(inputTransformType, configInput.inputTransformType);
        }

        @Override
        public int hashCode() {
            // Arrays are hashed by content, in step with the deepEquals checks in equals.
            return Objects.hash(isSparse, isSinglePrecision, numDouble, Arrays.deepHashCode(srcStartDouble),
                                Arrays.deepHashCode(destStartDouble), numString, Arrays.deepHashCode(srcStartString),
                                Arrays.deepHashCode(destStartString), addPredictionToBoost, inputTransformType);
        }
    }

    /**
     * Output layout of a vertex: value counts, sparsity, precision and transform type.
     */
    public static class ConfigOutput implements Serializable {

        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int numString;
        public String outputTransformType = "";

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ConfigOutput configOutput = (ConfigOutput) o;
            // outputTransformType is dereferenced on this side, so it must not be null on the
            // receiver.
            return isSparse == configOutput.isSparse && isSinglePrecision == configOutput.isSinglePrecision &&
                   numDouble == configOutput.numDouble && numString == configOutput.numString &&
                   outputTransformType.equals(configOutput.outputTransformType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isSparse, isSinglePrecision, numDouble, numString, outputTransformType);
        }
    }

    /**
     * Model descriptor whose string settings are already converted to Constants enums.
     */
    public static class ConfigModel implements Serializable {

        final List<String> lid;
        public final Constants.Model type;
        public final List<String> classLabels;

        public final Constants.ModelAggregationType modelAggregationType;

        /**
         * Conversion goes through the fromString methods of Constants; a null aggregation type is
         * passed to them unchanged.
         */
        ConfigModel(List<String> lid, String type, List<String> classLabels, String modelAggregationType) {
            this.lid = lid;
            this.type = Constants.Model.fromString(type);
            this.classLabels = classLabels;
            this.modelAggregationType = Constants.ModelAggregationType.fromString(modelAggregationType);
        }

        /**
         * Defaults the aggregation type to null.
         */
        ConfigModel(List<String> lid, String type, List<String> classLabels) {
            this(lid, type, classLabels, null);
        }

        /**
         * Defaults the class labels to an empty list and, through the chained constructor, the
         * aggregation type to null.
         */
        ConfigModel(List<String> lid, String type) {
            this(lid, type, Collections.emptyList());
        }
    }

    /**
     * Turns a JSON object mapping keys to lists of pairs into a map of key to n-by-2 double
     * arrays; {"1": [[0.1, 0.9], [0.2, 0.8]]} gives "1" mapped to {{0.1, 0.9}, {0.2, 0.8}}.
     */
    public static class PredictionIntervalsDeserializer implements JsonDeserializer<Map<String, double[][]>> {

        @Override
        public Map<String, double[][]> deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) throws JsonParseException {
            // Builds a new map on each call, with keys taken straight from the JSON object's
            // entries.
            return jsonElement.getAsJsonObject().entrySet().stream()
                              .collect(Collectors.toMap(Map.Entry::getKey, e -> parse(e.getValue())));
        }

        private double[][] parse(JsonElement intervalsJson) {
            int r = 0;
            JsonArray intervals = intervalsJson.getAsJsonArray();
            // Each row has room for exactly two values: a shorter inner array leaves zeros, and a
            // longer one throws ArrayIndexOutOfBoundsException.
            final double[][] result = new double[intervals.size()][2];
            for (JsonElement interval : intervals) {
                int c = 0;
                for (JsonElement value : interval.getAsJsonArray()) {
                    // Every element must be a JSON primitive; getAsDouble throws for nested arrays
                    // or objects.
                    result[r][c++] = value.getAsDouble();
                }
                r++;
            }
            return result;
        }
    }
}

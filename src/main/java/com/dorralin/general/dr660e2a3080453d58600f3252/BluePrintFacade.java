/*
 * Builds a scoring facade from a blueprint config and picks one of three shapes from the config's
 * aggregation type. The static create methods read the config from the classpath or a file, then
 * return a plain facade, an FD-split decorator or a segment router. A plain facade makes one
 * TaskFactory per lid, feeds every blueprint's vertices into a pipeline builder, and keeps a
 * default pipeline whose input and output read, write and compare rows and list predictors. The
 * decorator and router hold sub-facades made through the same create method and join their list
 * outputs; the router first splits rows by segment and trims each row to that segment's columns.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class BluePrintFacade<InputT, OutputT> implements Serializable {
    //Expected blueprint count for Blender calculation; it's used for decision whether to use BP optimization or not
    private static final int MIN_BPS_COUNT_FOR_BLENDER = 3;

    protected final ConfigReader configReader;
    /**
     * Both this and the default pipeline stay null when the public constructor is used, which is
     * how the decorator and router are built.
     */
    private final BluePrint<InputT, OutputT> bluePrint;
    private final VerticesPipeLine<InputT, OutputT> defaultVerticesPipeLine;

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> readFromClassPath(String configPath, boolean doConcurrently) throws IOException {
        // Passes true, so configPath is resolved as a classpath resource.
        return create(configPath, doConcurrently);
    }

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> readFromFileSystem(String configPath, boolean doConcurrently) throws IOException {
        // Passes false, so configPath is a file-system path and parameters are loaded relative to
        // it.
        return create(configPath, doConcurrently, false);
    }

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> create(String configPath, boolean doConcurrently) throws IOException {
        return create(configPath, doConcurrently, true);
    }

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> create(String configPath, boolean doConcurrently, boolean isConfigFromJAR) throws IOException {
        // Stays null for classpath configs; a null base path later selects resource loaders
        // instead of file-system loaders.
        Path modelParametersBasePath = null;

        ConfigReader configReader;
        if(isConfigFromJAR) {
            configReader = new ConfigReader(configPath);
        } else {
            Path pathToConfig = Paths.get(configPath);
            // The parameter base is the config file's grandparent, so a config at
            // models/x/config/bp.json gives models/x.
            modelParametersBasePath = pathToConfig.getParent().getParent();
            InputStream is = Files.newInputStream(pathToConfig);
            configReader = new ConfigReader(is);
        }

        // COMBINED gives a segment router and FD_SPLITS an FD-split decorator; any other type
        // gives a plain facade built from this config's own blueprints.
        if(configReader.getConfigModel().modelAggregationType == Constants.ModelAggregationType.COMBINED) {
            return new BluePrintFacadeRouter<>(configReader, doConcurrently, modelParametersBasePath);
        }
        if(configReader.getConfigModel().modelAggregationType == Constants.ModelAggregationType.FD_SPLITS) {
            return new BluePrintFacadeDecorator<>(configReader, doConcurrently, modelParametersBasePath);
        }

        return new BluePrintFacade<>(configReader, doConcurrently, modelParametersBasePath);
    }

    /**
     * Stores only the reader, so methods that score or read through bluePrint or the default
     * pipeline must be overridden by the subclass or avoided.
     */
    public BluePrintFacade(ConfigReader configReader) {
        this.configReader = configReader;
        bluePrint = null;
        defaultVerticesPipeLine = null;
    }

    private BluePrintFacade(ConfigReader configReader, boolean doConcurrently, Path modelParametersBasePath) throws IOException {
        this.configReader = configReader;

        List<String> lidList = configReader.getConfigModel().lid;
        // One factory per lid, at the same position as its lid in the list.
        TaskFactory[] vertexFactories = new TaskFactory[lidList.size()];

        //With an FD range, parameters are loaded from an "FD<from>_<to>" sub-model folder one level further up
        String subModelPath = null;
        if(configReader.getConfigBluePrint().getFdRange() != null) {
            List<Integer> fdRange = configReader.getConfigBluePrint().getFdRange();
            // Only the first two range entries are used, so a range of [1, 7] gives the folder
            // name "FD1_7".
            subModelPath = String.format("FD%s_%s", fdRange.get(0), fdRange.get(1));
            if(modelParametersBasePath != null) {
                // Only the file-system base moves up; the resource loader gets the sub-model
                // folder name alone.
                modelParametersBasePath = modelParametersBasePath.getParent();
            }
        }

        for(int i = 0; i < vertexFactories.length; i++) {
            ParameterLoader parameterLoader = modelParametersBasePath == null ?
                    ParameterLoader.createResourceLoader(lidList.get(i), subModelPath) :
                    ParameterLoader.createFileSystemLoader(lidList.get(i), subModelPath, modelParametersBasePath.toString());
            vertexFactories[i] = new TaskFactory(parameterLoader);
        }

        WrappedVerticesPipeLineBuilder<InputT, OutputT> wrappedVerticesPipeLineBuilder =
                new WrappedVerticesPipeLineBuilder<>(vertexFactories, configReader.getConfigModel(), configReader.getConfigColumnIndexes());

        ConfigReader.ConfigBluePrint configBluePrint = configReader.getConfigBluePrint();
        int bpsCount = configBluePrint.blueprints.size();

        for (int modelIndex = 0; modelIndex < bpsCount; modelIndex++) {
            List<ConfigReader.ConfigVertex> configVertexList = configBluePrint.blueprints.get(modelIndex);
            int bpLen = configVertexList.size();
            boolean isLast = modelIndex + 1 == bpsCount;
            // A blueprint can be marked only if it is the last one, has exactly one vertex and
            // there are at least three blueprints; with four blueprints and a one-vertex last
            // blueprint only that last vertex gets true.
            boolean canBeBP = bpLen == 1 && isLast && bpsCount >= MIN_BPS_COUNT_FOR_BLENDER;

            for (ConfigReader.ConfigVertex configVertex : configVertexList) {
                wrappedVerticesPipeLineBuilder.addVertex(modelIndex, configVertex, canBeBP, configBluePrint);
            }

            // Called after each blueprint's vertices so the chain count does not carry over into
            // the next blueprint.
            wrappedVerticesPipeLineBuilder.resetChainCounter();
        }

        bluePrint = wrappedVerticesPipeLineBuilder.build(configReader, doConcurrently);
        // Must follow the build step, because createVerticesPipeLine reads bluePrint.
        defaultVerticesPipeLine = createVerticesPipeLine();
    }

    public InputT[] createInputs(int size) {
        // Array creation comes from the first input of the default pipeline, so this needs a
        // facade built from its own blueprints.
        return defaultVerticesPipeLine.inputs.getFirst().getVertexDataContainer().getInput().createInputs(size);
    }

    public OutputT[] createOutput(int size) {
        return defaultVerticesPipeLine.output.createOutputs(size);
    }

    /**
     * Each call builds a fresh pipeline from the blueprint's builder, so a caller can hold one per
     * thread and pass it to score(input, pipeline).
     */
    public VerticesPipeLine<InputT, OutputT> createVerticesPipeLine() {
        VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder = bluePrint.getPipeLineBuilder();
        return pipeLineBuilder.build();
    }

    public OutputT score(InputT input) {
        return bluePrint.score(input);
    }

    public void setTsOptions(TimeSeriesOptions tsOptions) {
        // Writes into the reader's shared validation parameters, so the options apply to every
        // later score made with this reader.
        this.configReader.getConfigBluePrint().getValidationInputParams().setTsOptions(tsOptions);
    }

    public Score<Double> scoreRegressionWithExplanations(InputT input, ExplanationParams params) {
        return bluePrint.scoreRegressionWithExplanations(input, params);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input, ExplanationParams params) {
        return bluePrint.scoreClassificationWithExplanations(input, params);
    }

    //Scores with a caller-supplied pipeline; VerticesPipeLine is not thread safe
    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine) {
        // The third argument is passed as null on this path.
        return bluePrint.score(input, verticesPipeLine, null);
    }

    //Reuses the shared default pipeline, so this method is single threaded
    public OutputT scoreNotThreadSafe(InputT input) {
        // Combined and FD-split facades have no pipeline of their own and score through their
        // submodels.
        if (defaultVerticesPipeLine == null) {
            return score(input);
        }
        // The shared pipeline keeps results between calls, so they are cleared before it is reused
        // for the next input.
        defaultVerticesPipeLine.allResult.clear();
        return bluePrint.score(input, defaultVerticesPipeLine, null);
    }

    public InputT readInputFromStream(DRDataInputStream dis) throws IOException {
        // Stream reading, writing, equality checks and predictor lists all go through the default
        // pipeline's input or output.
        return defaultVerticesPipeLine.input.readFromStream(dis);
    }

    public void writeToStream(OutputT score, DataOutputStream dos) throws IOException {
        defaultVerticesPipeLine.output.writeToStream(dos, score);
    }

    public void checkEquality(OutputT a, OutputT b) {
        defaultVerticesPipeLine.output.checkEquality(a, b);
    }

    public ConfigReader getConfigReader() {
        return configReader;
    }

    public BluePrint<InputT, OutputT> getBluePrint() {
        return bluePrint;
    }

    public String[] getStringPredictors() {
        return defaultVerticesPipeLine.input.getStringPredictors();
    }

    public String[] getDoublePredictors() {
        return defaultVerticesPipeLine.input.getDoublePredictors();
    }

    public Model<InputT, OutputT> getModel() {
        return new Model<InputT, OutputT>() {
            // Each Model gets its own pipeline, so separate Model instances do not share scoring
            // state. Combined and FD-split facades have none and score through their submodels.
            private final VerticesPipeLine<InputT, OutputT> pipeLine = defaultVerticesPipeLine == null ? null : createVerticesPipeLine();
            @Override
            public OutputT score(InputT row) {
                // A Model from a plain facade scores through its own pipeline; otherwise it falls
                // back to the overridden score of the decorator or router.
                return pipeLine == null ? BluePrintFacade.this.score(row) : BluePrintFacade.this.score(row, pipeLine);
            }

            @Override
            public BluePrintFacade<InputT, OutputT> getBluePrintFacade() {
                return BluePrintFacade.this;
            }
        };
    }

    /**
     * Runs every FD-split submodel on the same input and concatenates their score lists;
     * everything except scoring and time-series options is answered by the first submodel.
     */
    public static class BluePrintFacadeDecorator<InputT, OutputT> extends BluePrintFacade<InputT, OutputT> {
        private final List<BluePrintFacade<InputT, OutputT>> blueprints;

        public BluePrintFacadeDecorator(ConfigReader configReader, boolean doConcurrently, Path modelParametersBasePath) throws IOException {
            super(configReader);

            // Capacity is the submodel count, and submodels are kept in config order.
            this.blueprints = new ArrayList<>(configReader.getConfigBluePrint().getSubmodelsConfigs().size());

            for (String configPath: configReader.getConfigBluePrint().getSubmodelsConfigs()) {
                boolean isConfigFromJar = modelParametersBasePath == null;
                // For file configs the submodel path is appended to the base path string as is,
                // with no separator added.
                String finalPathToConfig = isConfigFromJar ? configPath : modelParametersBasePath.toString() + configPath;
                // Going through create means a submodel config can itself be a plain, split or
                // combined model.
                this.blueprints.add(BluePrintFacade.create(finalPathToConfig, doConcurrently, isConfigFromJar));
            }
        }

        @Override
        public OutputT score(InputT input) {
            ArrayList<TimeSeriesScore<Double>> result = new ArrayList<>();
            for (BluePrintFacade<InputT, OutputT> bp: this.blueprints) {
                // Each submodel's output is treated as a list of time-series scores, so this only
                // works when OutputT is such a list.
                result.addAll((ArrayList)bp.score(input));
            }
            // The joined list holds submodel results one after another, in submodel order.
            return (OutputT)result;
        }

        @Override
        public ConfigReader getConfigReader() {
            return this.blueprints.get(0).getConfigReader();
        }

        @Override
        public BluePrint<InputT, OutputT> getBluePrint() {
            return this.blueprints.get(0).getBluePrint();
        }

        @Override
        public String[] getStringPredictors() {
            // Reads the first submodel's default pipeline field directly, not its overridable
            // getter, so that submodel must have its own pipeline.
            return this.blueprints.get(0).defaultVerticesPipeLine.input.getStringPredictors();
        }

        @Override
        public String[] getDoublePredictors() {
            return this.blueprints.get(0).defaultVerticesPipeLine.input.getDoublePredictors();
        }

        @Override
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            for (BluePrintFacade<InputT, OutputT> bp: this.blueprints) {
                bp.setTsOptions(tsOptions);
            }
        }
    }

    /**
     * Routes each row to the facade of its segment, reshaping the row to that segment's predictor
     * layout first, and joins all segment scores into one list.
     */
    public static class BluePrintFacadeRouter<InputT, OutputT> extends BluePrintFacade<InputT, OutputT> {
        /**
         * One run of adjacent source indexes that a single System.arraycopy moves into the segment
         * row.
         */
        static class CopyParam {
            int srcPos;
            int destPos;
            int length;
        }

        private final Map<String, BluePrintFacade<InputT, OutputT>> segmentIdToBluePrintFacade = new HashMap<>();
        /**
         * Row reshaping function per segment, rebuilt whenever segments are added so it matches
         * the current combined layout.
         */
        private Map<String, Function<Row, Row>> copyParamsGroupedBySegment = new HashMap<>();

        public BluePrintFacadeRouter(ConfigReader configReader, boolean doConcurrently, Path modelParametersBasePath) throws IOException {
            super(configReader);
            Map<String, String> segmentToProjectMapping = configReader.getConfigBluePrint().segmentToProjectMapping;

            Map<String, BluePrintFacade<InputT, OutputT>> segmentIdToBluePrintFacade = new HashMap<>();
            for (String configPath : configReader.getConfigBluePrint().getSubmodelsConfigs()) {
                boolean isConfigFromJAR = modelParametersBasePath == null;
                String finalPathToConfig = isConfigFromJAR ? configPath : modelParametersBasePath.toString() + configPath;
                BluePrintFacade<InputT, OutputT> bluePrint = BluePrintFacade.create(finalPathToConfig, doConcurrently, isConfigFromJAR);
                // The submodel's pid is looked up in the mapping to find which segment it serves;
                // a later submodel with the same segment replaces an earlier one.
                String segmentId = segmentToProjectMapping.get(bluePrint.getConfigReader().getConfigBluePrint().pid);
                segmentIdToBluePrintFacade.put(segmentId, bluePrint);
            }

            // Builds the copy functions only after all submodels are present, because the combined
            // layout depends on every segment.
            putAllSegmentIdToBluePrintFacade(segmentIdToBluePrintFacade);
        }

        void putAllSegmentIdToBluePrintFacade(Map<String, BluePrintFacade<InputT, OutputT>> segmentIdToBluePrintFacade) {
            this.segmentIdToBluePrintFacade.putAll(segmentIdToBluePrintFacade);
            // Every segment is rebuilt, not only the new ones, since adding segments can change
            // the combined predictor positions.
            for (String segment: this.segmentIdToBluePrintFacade.keySet()) {
                String[] segmentDoublePredictors = this.segmentIdToBluePrintFacade.get(segment).getDoublePredictors();
                String[] segmentStringPredictors = this.segmentIdToBluePrintFacade.get(segment).getStringPredictors();

                // These are the router's own combined layouts, which include the segment column
                // among the string predictors.
                Map<String, Integer> stringPredictorsWithIndex = arrayToMap(getStringPredictors());
                Map<String, Integer> doublePredictorsWithIndex = arrayToMap(getDoublePredictors());

                List<CopyParam> doublePredictorParts = getCopyParamForSegment(doublePredictorsWithIndex, segmentDoublePredictors);
                List<CopyParam> stringPredictorParts = getCopyParamForSegment(stringPredictorsWithIndex, segmentStringPredictors);

                Function<Row, Row> copyIfNeededFunction;
                // A first run as long as the combined layout means the segment uses every column
                // in the same order, so the array can be shared; combined doubles a,b,c with
                // segment a,b,c gives run (0,0,3) and no copy, while segment a,c gives
                // (0,0,1),(2,1,1) and a copy.
                if(doublePredictorParts.get(0).length != doublePredictorsWithIndex.size() &&
                        stringPredictorParts.get(0).length != stringPredictorsWithIndex.size()) {
                    // Both layouts differ, so the new row gets fresh double and string arrays
                    // filled run by run.
                    copyIfNeededFunction = orignRow -> {
                        Row newRow = new Row();
                        newRow.d = new double[segmentDoublePredictors.length];
                        arraycopyWithCopyParams(orignRow.d, newRow.d, doublePredictorParts);
                        newRow.s = new String[segmentStringPredictors.length];
                        arraycopyWithCopyParams(orignRow.s, newRow.s, stringPredictorParts);
                        return newRow;
                    };
                } else if(doublePredictorParts.get(0).length != doublePredictorsWithIndex.size()) {
                    copyIfNeededFunction = orignRow -> {
                        Row newRow = new Row();
                        // Only the double layout differs, so the string array is shared with the
                        // incoming row.
                        newRow.s = orignRow.s;
                        newRow.d = new double[segmentDoublePredictors.length];
                        arraycopyWithCopyParams(orignRow.d, newRow.d, doublePredictorParts);
                        return newRow;
                    };
                } else if(stringPredictorParts.get(0).length != stringPredictorsWithIndex.size()) {
                    copyIfNeededFunction = orignRow -> {
                        Row newRow = new Row();
                        // Only the string layout differs, so the double array is shared with the
                        // incoming row.
                        newRow.d = orignRow.d;
                        newRow.s = new String[segmentStringPredictors.length];
                        arraycopyWithCopyParams(orignRow.s, newRow.s, stringPredictorParts);
                        return newRow;
                    };
                } else {
                    // Neither layout differs, so the incoming row is passed on unchanged.
                    copyIfNeededFunction = orignRow -> orignRow;
                }

                copyParamsGroupedBySegment.put(segment, copyIfNeededFunction);
            }
        }

        /**
         * Turns the segment's columns into runs of adjacent indexes in the combined layout, so
         * each run needs one System.arraycopy. Every segment predictor must be present in
         * allPredictors. Duplicate names each keep their own destination position. Empty input on either side gives
         * an empty list.
         */
        List<CopyParam> getCopyParamForSegment(Map<String, Integer> allPredictors, String[] segmentPredictors) {
            if(allPredictors.isEmpty() || segmentPredictors.length == 0) {
                return new ArrayList<>();
            }
            List<CopyParam> result = new ArrayList<>();

            // Destination order follows the segment's own predictor order. Example: segment
            // indexes {2,3,4,7} give runs (src 2, dest 0, len 3) and (src 7, dest 3, len 1).
            List<Integer> segmentIndexes = new ArrayList<>();
            for(String predictor: segmentPredictors) {
                segmentIndexes.add(allPredictors.get(predictor));
            }

            Iterator<Integer> itr = segmentIndexes.iterator();
            // The first index seeds the first run at destination 0 with length 1.
            int prevIndex = itr.next();
            CopyParam currentCP = new CopyParam();
            currentCP.srcPos = prevIndex;
            currentCP.destPos = 0;
            currentCP.length = 1;
            while (itr.hasNext()) {
                int nextIndex = itr.next();
                // An index that does not directly follow the previous one closes the current run.
                // The next run starts in the destination right after the copied elements.
                if(nextIndex - prevIndex != 1) {
                    result.add(currentCP);
                    CopyParam nextCP = new CopyParam();
                    nextCP.srcPos = nextIndex;
                    nextCP.destPos = currentCP.destPos + currentCP.length;
                    nextCP.length = 1;
                    currentCP = nextCP;
                } else {
                    // A directly following index extends the run; indexes 5 then 6 grow a run from
                    // length 1 to 2.
                    currentCP.length++;
                }
                prevIndex = nextIndex;
            }
            // The last open run is added here, since the loop adds a run only when a gap closes
            // it.
            result.add(currentCP);

            return result;
        }

        private void arraycopyWithCopyParams(Object src, Object dest, List<CopyParam> copyParamParts) {
            // Source and destination are typed Object so the same loop copies double and String
            // arrays; destination ranges never overlap because each run starts where the previous
            // ended.
            for (CopyParam cp: copyParamParts) {
                System.arraycopy(src, cp.srcPos, dest, cp.destPos, cp.length);
            }
        }

        private Map<String, Integer> arrayToMap(String[] predictors) {
            Map<String, Integer> nameToIndex = new HashMap<>();
            for(int i = 0; i < predictors.length; i++) {
                // A repeated name keeps the index of its last occurrence.
                nameToIndex.put(predictors[i], i);
            }
            return nameToIndex;
        }

        @Override
        public OutputT score(InputT input) {
            // Input is treated as a list of rows laid out in the router's combined predictor
            // order.
            List<Row> rows = (List<Row>)input;
            Map<String, List<Row>> dataGroupedBySegment = new HashMap<>();
            // getStringPredictors always appends the segment column before dropping duplicates, so
            // this index is never -1; it is recomputed on every call.
            int segmentIndex = Arrays.asList(getStringPredictors()).indexOf(configReader.getConfigBluePrint().segmentColumn);

            for(Row row: rows) {
                // The segment id is read from the segmentColumn position in the router
                // getStringPredictors layout, which rows are built from.
                String segment = row.s[segmentIndex];
                // An unknown segment stops the whole call before any submodel is scored.
                if(!segmentIdToBluePrintFacade.containsKey(segment)) {
                    throw new IllegalStateException("Dataset contains unsupported segments");
                }
                if(!dataGroupedBySegment.containsKey(segment)) {
                    dataGroupedBySegment.put(segment, new ArrayList<>());
                }
                // Rows are reshaped as they are grouped, so each submodel receives rows in its own
                // column layout.
                Row segmentRow = copyParamsGroupedBySegment.get(segment).apply(row);
                dataGroupedBySegment.get(segment).add(segmentRow);
            }

            ArrayList<TimeSeriesScore<Double>> result = new ArrayList<>();
            // Output follows segment groups in map iteration order, not the order of the input
            // rows; rows within a segment keep their input order.
            for (Map.Entry<String, List<Row>> segmentToData: dataGroupedBySegment.entrySet()) {
                BluePrintFacade<InputT, OutputT> bluePrintFacade = segmentIdToBluePrintFacade.get(segmentToData.getKey());
                result.addAll((Collection<? extends TimeSeriesScore<Double>>) bluePrintFacade.score((InputT)segmentToData.getValue()));
            }

            return (OutputT) result;
        }

        @Override
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            // Only submodels receive the options; the router's own reader is left untouched.
            for (BluePrintFacade<InputT, OutputT> bp: segmentIdToBluePrintFacade.values()) {
                bp.setTsOptions(tsOptions);
            }
        }

        @Override
        public String[] getStringPredictors() {
            // Concatenates every segment's string predictors in map iteration order; distinct
            // keeps each name at its first position.
            Stream<String> segmentStringPredictors = segmentIdToBluePrintFacade.values().stream()
                    .map(BluePrintFacade::getStringPredictors)
                    .flatMap(Stream::of);

            // The segment column is added last, so it appears even when no segment lists it as a
            // predictor.
            return Stream.concat(segmentStringPredictors, Stream.of(configReader.getConfigBluePrint().segmentColumn))
                    .distinct()
                    .toArray(String[]::new);
        }

        @Override
        public String[] getDoublePredictors() {
            // Same union as for strings, without any extra column.
            return segmentIdToBluePrintFacade.values().stream()
                    .map(BluePrintFacade::getDoublePredictors)
                    .flatMap(Stream::of)
                    .distinct()
                    .toArray(String[]::new);
        }
    }
}

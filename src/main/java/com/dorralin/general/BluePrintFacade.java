/*
 * Builds a scoring blueprint from a configuration and exposes scoring, stream I/O, predictor lists
 * and prediction-window settings. create returns a decorator when submodel configs are listed.
 * Otherwise the constructor creates one TaskFactory per lid entry and feeds every configured
 * vertex into WrappedVerticesPipeLineBuilder, blueprint by blueprint. It then builds the BluePrint
 * and a default pipeline that backs the I/O helpers and scoreNotThreadSafe. The decorator holds a
 * full facade per submodel config, concatenates their scores, and forwards most other calls to the
 * first submodel.
 */
package com.dorralin.general;

import com.dorralin.common.DRDataInputStream;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BluePrintFacade<InputT, OutputT> implements Serializable {

    /**
     * Three or more blueprints are needed before the last one may be marked as a candidate in the
     * constructor.
     */
    public static final int MIN_BPS_COUNT_FOR_BLENDER = 3;

    private final ConfigReader configReader;
    private final BluePrint<InputT, OutputT> bluePrint;
    private final VerticesPipeLine<InputT, OutputT> defaultVerticesPipeLine;

    /**
     * Leaves every field null; the decorator's first constructor relies on this and supplies its
     * own submodel facades instead. Inherited methods that read these fields are only usable on
     * instances built by the other constructors.
     */
    public BluePrintFacade() {
        configReader = null;
        bluePrint = null;
        defaultVerticesPipeLine = null;
    }

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> create(String configPath, boolean doConcurrently) throws IOException {
        ConfigReader configReader = new ConfigReader(configPath);
        // A non-null, non-empty submodel list selects the decorator; a null or empty list builds a
        // plain facade.
        if (configReader.getConfigBluePrint().getSubmodelsConfigs() != null &&
                !configReader.getConfigBluePrint().getSubmodelsConfigs().isEmpty()) {
            return new BluePrintFacadeDecorator<>(configReader, doConcurrently);
        }
        return new BluePrintFacade<>(configReader, doConcurrently);
    }

    public BluePrintFacade(String config, boolean doConcurrently) throws IOException {
        this(new ConfigReader(config), doConcurrently);
    }

    public BluePrintFacade(final ConfigReader configReader, boolean doConcurrently) throws IOException {
        this.configReader = configReader;
        List<String> lidList = configReader.getConfigModel().lid;
        TaskFactory[] vertexFactories = new TaskFactory[lidList.size()];
        String subModelPath = null;
        // With an fdRange of [1, 7], subModelPath becomes "FD1_7". Without one it stays null. The
        // same subModelPath is shared by every task factory.
        if (configReader.getConfigBluePrint().getFdRange() != null) {
            List<Integer> fdRange = configReader.getConfigBluePrint().getFdRange();
            subModelPath = String.format("FD%s_%s", fdRange.get(0), fdRange.get(1));
        }
        for (int i = 0; i < vertexFactories.length; i++) {
            TaskFactory.ResourcePathStrategy resourcePathStrategy =
                    new TaskFactory.ResourcePathByString(lidList.get(i), subModelPath);
            vertexFactories[i] = new TaskFactory(resourcePathStrategy);
        }
        WrappedVerticesPipeLineBuilder<InputT, OutputT> wrappedVerticesPipeLineBuilder =
                new WrappedVerticesPipeLineBuilder<>(
                        vertexFactories,
                        configReader.getConfigModel(),
                        configReader.getConfigColumnIndexes()
                );
        ConfigReader.ConfigBluePrint configBluePrint = configReader.getConfigBluePrint();
        int bpsCount = configBluePrint.blueprints.size();
        for (int modelIndex = 0; modelIndex < bpsCount; modelIndex++) {
            List<ConfigReader.ConfigVertex> configVertexList = configBluePrint.blueprints.get(modelIndex);
            int bpLen = configVertexList.size();
            boolean isLast = modelIndex + 1 == bpsCount;
            // Only the final blueprint can qualify, and only if it has exactly one vertex and
            // there are at least MIN_BPS_COUNT_FOR_BLENDER blueprints. For example, with 3
            // blueprints and a one-vertex last blueprint, that vertex gets true. With 2
            // blueprints, every vertex gets false.
            boolean canBeBP = bpLen == 1 && isLast && bpsCount >= MIN_BPS_COUNT_FOR_BLENDER;
            for (ConfigReader.ConfigVertex configVertex : configVertexList) {
                wrappedVerticesPipeLineBuilder.addVertex(modelIndex, configVertex, canBeBP, configBluePrint);
            }
            // Called once after each blueprint's vertices, so the next blueprint's vertices are
            // added after a reset of the chain counter.
            wrappedVerticesPipeLineBuilder.resetChainCounter();
        }
        // Must precede createVerticesPipeLine, which reads the builder from bluePrint.
        bluePrint = wrappedVerticesPipeLineBuilder.build(configReader, doConcurrently);
        defaultVerticesPipeLine = createVerticesPipeLine();
    }

    public InputT[] createInputs(int size) {
        // Input arrays are created by the first input vertex of the default pipeline.
        return defaultVerticesPipeLine.inputs.getFirst().getVertexDataContainer().getInput().createInputs(size);
    }

    public OutputT[] createOutput(int size) {
        return defaultVerticesPipeLine.output.createOutputs(size);
    }

    public VerticesPipeLine<InputT, OutputT> createVerticesPipeLine() {
        VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder = bluePrint.getPipeLineBuilder();
        return pipeLineBuilder.build();
    }

    /**
     * Delegates to BluePrint.score, which builds a fresh pipeline on every call.
     */
    public OutputT score(InputT input) {
        return bluePrint.score(input);
    }

    public void setForecastPoint(String forecastPoint) {
        // Changes the validation parameters held by this facade's ConfigReader. Everything sharing
        // that reader sees the new value.
        configReader.getConfigBluePrint().getValidationInputParams().setForecastPoint(forecastPoint);
    }

    public void setPredictionRange(String start, String end) {
        configReader.getConfigBluePrint().getValidationInputParams().setPredStart(start);
        configReader.getConfigBluePrint().getValidationInputParams().setPredEnd(end);
    }

    public Score<Double> scoreRegressionWithExplanations(InputT input,
                                                         ExplanationParams params) {
        return bluePrint.scoreRegressionWithExplanations(input, params);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input,
                                                         ExplanationParams params) {
        return bluePrint.scoreClassificationWithExplanations(input, params);
    }

    /**
     * The given pipeline's allResult is not cleared here; each run overwrites the entries for the
     * vertices it calls.
     */
    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine) {
        return bluePrint.score(input, verticesPipeLine, null);
    }

    public OutputT scoreNotThreadSafe(InputT input) {
        // Clearing first drops results left by the previous call. The default pipeline's input
        // vertices and result map are shared by every caller of this method.
        defaultVerticesPipeLine.allResult.clear();
        return bluePrint.score(input, defaultVerticesPipeLine, null);
    }

    public InputT readInputFromStream(DRDataInputStream dis) throws IOException {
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
        // Creates one pipeline per Model. Every score call on that Model reuses the pipeline's
        // input vertices and result map.
        return new Model<InputT, OutputT>() {
            VerticesPipeLine<InputT, OutputT> pipeLine = createVerticesPipeLine();

            @Override
            public OutputT score(InputT row) {
                return BluePrintFacade.this.score(row, pipeLine);
            }

            @Override
            public BluePrintFacade<InputT, OutputT> getBluePrintFacade() {
                return BluePrintFacade.this;
            }
        };
    }

    public static class BluePrintFacadeDecorator<InputT, OutputT> extends BluePrintFacade<InputT, OutputT> {
        /**
         * One fully built facade per submodel config path, kept in config order.
         */
        List<BluePrintFacade<InputT, OutputT>> blueprints;

        public BluePrintFacadeDecorator(ConfigReader configReader, boolean doConcurrently) throws IOException {
            // Leaves the inherited fields null; all state lives in the submodel facades. They are
            // built with the ConfigReader constructor, so a submodel is never itself a decorator.
            super();
            blueprints = new ArrayList<>(configReader.getConfigBluePrint().getSubmodelsConfigs().size());
            for (String configPath: configReader.getConfigBluePrint().getSubmodelsConfigs()) {
                blueprints.add(new BluePrintFacade<>(new ConfigReader(configPath), doConcurrently));
            }
        }

        public BluePrintFacadeDecorator(String config, boolean doConcurrently) throws IOException {
            // Builds the inherited facade directly and leaves blueprints unset. The overrides here
            // that read blueprints therefore need the first constructor.
            super(config, doConcurrently);
        }

        @Override
        public OutputT score(InputT input) {
            ArrayList<TimeSeriesScore<Double>> result = new ArrayList<>();
            for (BluePrintFacade bp: blueprints) {
                result.addAll((ArrayList<TimeSeriesScore<Double>>)bp.score(input));
            }
            return (OutputT) result;
        }

        @Override
        public ConfigReader getConfigReader() {
            return blueprints.get(0).getConfigReader();
        }

        @Override
        public BluePrint<InputT, OutputT> getBluePrint() {
            return blueprints.get(0).getBluePrint();
        }

        @Override
        public String[] getStringPredictors() {
            return blueprints.get(0).defaultVerticesPipeLine.input.getStringPredictors();
        }

        @Override
        public String[] getDoublePredictors() {
            return blueprints.get(0).defaultVerticesPipeLine.input.getDoublePredictors();
        }

        @Override
        public void setForecastPoint(String forecastPoint) {
            for(BluePrintFacade bp: blueprints) {
                bp.configReader.getConfigBluePrint().getValidationInputParams().setForecastPoint(forecastPoint);
            }
        }

        @Override
        public void setPredictionRange(String start, String end) {
            for(BluePrintFacade bp: blueprints) {
                bp.configReader.getConfigBluePrint().getValidationInputParams().setPredStart(start);
                bp.configReader.getConfigBluePrint().getValidationInputParams().setPredEnd(end);
            }
        }

        @Override
        public InputT readInputFromStream(DRDataInputStream dis) throws IOException {
            return blueprints.get(0).readInputFromStream(dis);
        }

        @Override
        public void writeToStream(OutputT score, DataOutputStream dos) throws IOException {
            blueprints.get(0).writeToStream(score, dos);
        }

        @Override
        public void checkEquality(OutputT a, OutputT b) {
            blueprints.get(0).checkEquality(a, b);
        }

        @Override
        public Model<InputT, OutputT> getModel() {
            return new Model<InputT, OutputT>() {
                @Override
                public OutputT score(InputT row) {
                    return BluePrintFacadeDecorator.this.score(row);
                }

                @Override
                public BluePrintFacade<InputT, OutputT> getBluePrintFacade() {
                    return BluePrintFacadeDecorator.this;
                }
            };
        }
    }
}

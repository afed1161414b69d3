/*
 * Turns rows of one data structure into rows of another by running a feature graph built from a
 * parameter description. The parameters can be given directly or read as a JSON string. They list
 * input features by column index and derived transforms by parent name, and initializeGraph turns
 * each one into a graph node. Each transform call asks the graph for the features the output
 * structure wants and hands each feature to that output's filler; the streaming overload does this
 * per row with a fresh output. The graph must be built, by the constructor taking parameters or by
 * readParameters, before any transform call.
 */
package com.dorralin.common.dr647dd8babf389e0177a13ae8.preprocessing;

import com.dorralin.common.dr647dd8babf389e0177a13ae8.AbstractDRTask;
import com.dorralin.common.dr647dd8babf389e0177a13ae8.BaseDataStructure;
import com.dorralin.common.dr647dd8babf389e0177a13ae8.DRDataInputStream;
import com.dorralin.common.dr647dd8babf389e0177a13ae8.Transformer;
import com.dorralin.common.dr647dd8babf389e0177a13ae8.iterable.IEnumerable;
import com.dorralin.fear.dr647dd8babf389e0177a13ae8.FeatureExecutionGraph;
import com.dorralin.fear.dr647dd8babf389e0177a13ae8.FeatureTransformType;
import com.dorralin.fear.dr647dd8babf389e0177a13ae8.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr647dd8babf389e0177a13ae8.feature.Feature;
import com.dorralin.fear.dr647dd8babf389e0177a13ae8.feature.FeatureFactoryFacade;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.function.Supplier;

public class ScoringCodePreprocessing
        extends AbstractDRTask
        implements Transformer {

    /**
     * Filled by Gson, so field names must match the JSON keys and enum fields are matched by
     * constant name.
     */
    public static class Parameters {
        public InputFeatureDescription[] inputs;
        public TransformDescription[] transforms;
        public DataStructureMetaInfo outputStructure;
    }

    public static class InputFeatureDescription {
        public String name;
        public Feature.Type type;
        public int index;
        /**
         * Extra settings per type; DATE and CURRENCY read a String under "format", so kwargs must
         * be non-null for those types.
         */
        public Map<String, Object> kwargs;

        public InputFeatureDescription() {
        }

        public InputFeatureDescription(String name, Feature.Type type, int index, Map<String, Object> kwargs) {
            this.name = name;
            this.type = type;
            this.index = index;
            this.kwargs = kwargs;
        }
    }

    public static class TransformDescription {
        public String name;
        public String parent;
        public FeatureTransformType type;
        /**
         * Positional arguments. The date transforms read a String at index 1, using only its first
         * character, and a number or null at index 3, so they need at least four elements. Gson
         * reads JSON numbers held in Object as Double, which the cast in initializeGraph relies
         * on.
         */
        public Object[] args;

        public TransformDescription() {
        }

        public TransformDescription(String name, String parent, FeatureTransformType type, Object[] args) {
            this.name = name;
            this.parent = parent;
            this.type = type;
            this.args = args;
        }
    }

    private FeatureExecutionGraph graph;
    private Parameters parameters;

    /**
     * Leaves graph and parameters null; readParameters must run before any transform call.
     */
    public ScoringCodePreprocessing() {
    }

    public ScoringCodePreprocessing(Parameters params) {
        this.parameters = params;
        this.graph = initializeGraph(params);
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        Gson jsonReader = new GsonBuilder().create();
        String paramsStr = dis.readString();
        // The string is encoded and decoded with the same platform default charset before Gson
        // reads it.
        try (InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(paramsStr.getBytes()))) {
            this.parameters = jsonReader.fromJson(inputStreamReader, Parameters.class);
            this.graph = initializeGraph(this.parameters);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // The keys of the fillings map name the features to compute; each feature the graph
        // returns is written into out by the filler stored under its name.
        Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFillings = parameters.outputStructure.getFeatureFillings();
        Map<String, Feature> features = graph.get(in, featureFillings.keySet());
        for (String feature : features.keySet()) {
            featureFillings.get(feature).setUpBaseDataStructure(features.get(feature), out);
        }
    }

    public FeatureExecutionGraph getGraph() {
        return graph;
    }

    public Parameters getParameters() {
        return parameters;
    }

    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
                                                    Supplier<BaseDataStructure> outInitializer) throws Exception {
        // Each input row gets a new output from outInitializer, and any exception from transform
        // is rethrown as a RuntimeException that carries it as the cause.
        return in.map(row -> {
            try {
                BaseDataStructure out = outInitializer.get();
                transform(row, out);
                return out;
            } catch (Exception e) {
                throw new RuntimeException("Transformation failed", e);
            }
        });
    }

    /**
     * Adds all input features first, then all transforms, each in array order. A type outside the
     * handled cases throws UnsupportedOperationException, and a null inputs or transforms array
     * fails with NullPointerException.
     */
    private FeatureExecutionGraph initializeGraph(Parameters params) {
        FeatureFactoryFacade featureFactory = new FeatureFactoryFacade();
        FeatureExecutionGraph graph = new FeatureExecutionGraph();
        for (int i = 0; i < params.inputs.length; i++) {
            InputFeatureDescription description = params.inputs[i];
            switch (description.type) {
                case LENGTH:
                    graph.add(featureFactory.getLengthFeatureInitialization(
                            description.name, description.index));
                    break;
                case PERCENTAGE:
                    graph.add(featureFactory.getPercentageFeatureInitialization(
                            description.name, description.index));
                    break;
                case DATE:
                    graph.add(featureFactory.getDateFeatureInitialization(description.name, description.index,
                            (String)description.kwargs.get("format")
                    ));
                    break;
                case CURRENCY:
                    graph.add(featureFactory.getCurrencyFeatureInitialization(description.name, description.index,
                            (String)description.kwargs.get("format")
                    ));
                    break;
                case NUMERIC:
                    graph.add(featureFactory.getNumericFeatureInitialization(description.name, description.index));
                    break;
                case STRING:
                    graph.add(featureFactory.getStringFeatureInitialization(description.name, description.index));
                    break;
                // A missing feature is built from its name alone; index and kwargs are not used.
                case MISSING:
                    graph.add(featureFactory.getMissingFeatureInitialization(description.name));
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown type [" + description.type + "].");
            }
        }

        for (int i = 0; i < params.transforms.length; i++) {
            TransformDescription description = params.transforms[i];
            switch(description.type) {
                // The single parent name is wrapped as a one-element array; a null args[3] becomes
                // NaN, otherwise the Double it holds is unwrapped.
                case DATE_DERIVED_NUMERIC:
                    graph.add(featureFactory.getDateToDoubleTransform(description.name,
                            new String[]{description.parent},
                            ((String)description.args[1]).charAt(0),
                            description.args[3] != null? ((Double)description.args[3]).doubleValue(): Double.NaN));
                    break;
                case DATE_DERIVED_STRING:
                    graph.add(featureFactory.getDateToStringTransform(description.name,
                            new String[]{description.parent},
                            ((String)description.args[1]).charAt(0),
                            description.args[3] != null? ((Double)description.args[3]).doubleValue(): Double.NaN));
                    break;
                // Uses only the parent, no args.
                case NUMERIC_TO_CATEGORICAL:
                    graph.add(featureFactory.getDoubleToStringTransform(description.name,
                            new String[]{description.parent}));
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported");
            }
        }
        return graph;
    }
}

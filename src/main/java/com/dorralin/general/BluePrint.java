/*
 * Runs a staged graph of vertices for one input and derives per-feature explanations from repeated
 * runs. score seeds every input vertex with the input and an optional feature-override map. It
 * then walks the stage lists in order, calling each vertex as a Callable and recording the
 * returned container under its vertex name in the pipeline's allResult. Finally it returns the
 * output vertex's result. The explanation methods build a fresh pipeline for every scoring run,
 * override one feature per run, and hand the scores to ExplanationUtilWraper.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

public class BluePrint<InputT, OutputT> implements Serializable {
    private final ConfigReader config;
     /**
      * Only consulted for stages holding more than one vertex; single-vertex stages always run on
      * the calling thread.
      */
     private final boolean doConcurrently;
    /**
     * Static, so one cached pool is shared by every instance and is not part of the serialized
     * state; threads are created as concurrent stages need them.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private final VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder;

    BluePrint(ConfigReader config, boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this.config = config;
        this.doConcurrently = doConcurrently;
        this.pipeLineBuilder = pipeLineBuilder;
    }

    /**
     * Leaves config null, and the classification and explanation paths read config, so those paths
     * need the three-argument constructor.
     */
    BluePrint(boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this(null, doConcurrently, pipeLineBuilder);
    }

    public OutputT score(InputT input) {
        // A new pipeline per call means concurrent calls do not share input vertices or allResult.
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        return score(input, verticesPipeLine, null);
    }

    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine, Map<String, Object> overrideDpFeatures) {
        // A null override map is passed straight through to set.
        for (Vertex<InputT, OutputT> vertex : verticesPipeLine.inputs) {
            vertex.getVertexDataContainer().getInput().set(input, overrideDpFeatures);
        }
        try {
            for (List<Vertex<InputT, OutputT>> vertices : verticesPipeLine.verticesPipeLineList) {
                // Each stage finishes and its results are stored in allResult before the next
                // stage starts. invokeAll blocks until every vertex of the stage has completed,
                // and its futures are read in vertex-list order.
                if (doConcurrently && vertices.size() > 1) {
                    for (Future<VertexDataContainer<InputT, OutputT>> future : executorService.invokeAll(vertices)) {
                        VertexDataContainer<InputT, OutputT> vertexDataContainer = future.get();
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                } else {
                    for (Callable<VertexDataContainer<InputT, OutputT>> resultCallable : vertices) {
                        VertexDataContainer<InputT, OutputT> vertexDataContainer = resultCallable.call();
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                }
            }
            return verticesPipeLine.output.getResult();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Score<Double> scoreRegressionWithExplanations(InputT input,
                                                         ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        // The output is cast to Double, so this path needs a pipeline whose output is a Double.
        // The explanation step below runs its own separate scoring.
        double score =(Double) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(input, false, o -> (Double) o, explanationParams);
        return ExplanationUtilWraper.initializeRegressionScore(score, explanations);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input,
                                                                          ExplanationParams explanationParams) {
        // Exactly two class labels selects the binary path. Any other count goes to the multiclass
        // path, which throws UnsupportedOperationException.
        if (config.getConfigModel().classLabels.size() == 2) {
            return scoreBinaryWithExplanations(input, explanationParams);
        } else {
            return scoreMulticlassWithExplanations(input, explanationParams);
        }
    }

    private Score<Map<String, Double>>  scoreBinaryWithExplanations(InputT input,
                                                                 ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        Map<String, Double> score = (Map<String, Double>) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(input, true,
                o -> (Double) ((Map) o).get(config.getConfigModel().classLabels.get(0)), explanationParams);
        return ExplanationUtilWraper.initializeClassificationScore(score, explanations);
    }

    private Score<Map<String, Double>>  scoreMulticlassWithExplanations(InputT input,
                                                                     ExplanationParams explanationParams) {
        throw new UnsupportedOperationException("Multiclass prediction explanations are not supported.");
    }

    /**
     * Scores the input once for a baseline, then collects the output of each first-stage vertex as
     * a BaseDataStructure. ExplanationUtilWraper.performExplanation decides from those outputs and
     * the baseline whether to go on; if not, the method returns null. Otherwise, for each feature
     * in the impact map, it rescoring once per candidate value with only that feature overridden.
     * computeScore then folds the baseline, those predictions, the weights, isBinary and the
     * metric into one score per feature. A feature with 3 candidate values costs 3 extra full
     * pipeline runs.
     */
    private List<Explanation> scoreWithExplanations(final InputT input,
                                                    boolean isBinary,
                                                    Function<OutputT, Double> toScore,
                                                    ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        double originalScore = toScore.apply(score(input, verticesPipeLine, null));
        List<BaseDataStructure> dpOutputs = new ArrayList<>();
        for (Vertex<InputT, OutputT> v : verticesPipeLine.verticesPipeLineList.get(0)) {
            // Each first-stage vertex output must be a BaseDataStructure, or this cast throws
            // ClassCastException.
            dpOutputs.add((BaseDataStructure)
                    verticesPipeLine.allResult.get(v.getVertexDataContainer().getVertexName()).getOutput().getOutputData());
        }
        boolean performExplanations = ExplanationUtilWraper.performExplanation(dpOutputs, originalScore, explanationParams);
        if (!performExplanations) {
            return null;
        }
        // The metric name comes from the blueprint's metaInfo entry under "Metric" and is passed
        // unchanged to computeScore.
        String metric = config.getConfigBluePrint().metaInfo.get("Metric");
        List<Tuple<String, Double>> scores = new ArrayList<>(explanationParams.getFeatureImpact().size());
        for (String feature : explanationParams.getFeatureImpact().keySet()) {
            ExplanationParams.FeatureImpact featureImpact = explanationParams.getFeatureImpact().get(feature);
            double[] synthPreds = new double[featureImpact.getFeatureValues().length];
            for (int i = 0; i < featureImpact.getFeatureValues().length; i++) {
                Object featureValue = featureImpact.getFeatureValues()[i];
                Map<String, Object> overrideDpOutput = new HashMap<>();
                overrideDpOutput.put(feature, featureValue);
                // Rebuilt for every candidate value so no input or result from the previous
                // override run carries into this one.
                verticesPipeLine = pipeLineBuilder.build();
                synthPreds[i] = toScore.apply(score(input, verticesPipeLine, overrideDpOutput));
            }
            double score = ExplanationUtilWraper.computeScore(originalScore, synthPreds, featureImpact.getWeights(), isBinary, metric);
            scores.add(Tuple.create(feature, score));
        }
        List<Explanation> result = ExplanationUtilWraper.computeExplanations(dpOutputs, scores, explanationParams);
        return result;
    }

    public VerticesPipeLine.Builder<InputT, OutputT> getPipeLineBuilder() {
        return pipeLineBuilder;
    }

}

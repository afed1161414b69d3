/*
 * Runs a vertex pipeline built from a builder: the input is handed to each input vertex, then each
 * stage's vertices run in order, in parallel or on the calling thread, with every result stored by
 * vertex name, and the output vertex's result is returned. The explanation methods score the input
 * once as a baseline, then rescore it once per candidate value of each feature with only that
 * feature overridden, and pass the baseline and these synthetic scores to ExplanationUtil. Every
 * run builds its pipeline again from the builder.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ExplanationUtil;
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

public class BluePrint <InputT, OutputT> implements Serializable{
    private final ConfigReader config;
    private final boolean doConcurrently;
    /**
     * One cached pool shared by all instances, creating threads as needed and reusing idle ones.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private final VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder;

    /**
     * The config may be null through the other constructor, but the classification path and the
     * explanation loop read it, so they need a non-null config.
     */
    BluePrint(final ConfigReader config, final boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this.config = config;
        this.doConcurrently = doConcurrently;
        this.pipeLineBuilder = pipeLineBuilder;
    }

    BluePrint(final boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder){
        this(null, doConcurrently, pipeLineBuilder);
    }

    public OutputT score(InputT input){
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        return score(input, verticesPipeLine, null);
    }

    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine, Map<String, Object> overrideDpFeatures) {
        // Every input vertex receives the input and the overrides before any stage runs.
        for(final Vertex<InputT, OutputT> vertex: verticesPipeLine.inputs){
            vertex.getVertexDataContainer().getInput().set(input, overrideDpFeatures);
        }

        try {
            for (final List<Vertex<InputT, OutputT>> vertices: verticesPipeLine.verticesPipeLineList){
                // A stage with a single vertex runs on the calling thread even in concurrent mode;
                // invokeAll waits for every task, and the futures are read in list order.
                if (doConcurrently && vertices.size() > 1) {
                    for(final Future<VertexDataContainer<InputT, OutputT>> future: executorService.invokeAll(vertices)){
                        final VertexDataContainer<InputT, OutputT> vertexDataContainer = future.get();
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                }
                else {
                    for(final Callable<VertexDataContainer<InputT, OutputT>> resultCallable: vertices){
                        final VertexDataContainer<InputT, OutputT> vertexDataContainer = resultCallable.call();
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                }

            }
            // Any exception from a vertex, including one wrapped by a future, surfaces as a
            // RuntimeException.
            return verticesPipeLine.output.getResult();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Score<Double> scoreRegressionWithExplanations(InputT input, ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        // The cast assumes the pipeline output is a Double.
        double score = (double) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(
                input,
                /*isBinary=*/false,
                o -> (double) o,
                explanationParams
        );
        return ExplanationUtil.initializeRegressionScore(score, explanations);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input, ExplanationParams explanationParams) {

        // Exactly two class labels take the binary path, and any other count goes to the
        // multiclass path, which always throws.
        if (config.getConfigModel().classLabels.size() == 2)
            return scoreBinaryWithExplanations(input, explanationParams);

        return scoreMulticlassWithExplanations(input, explanationParams);
    }

    private Score<Map<String, Double>> scoreBinaryWithExplanations(InputT input, ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        Map<String, Double> score = (Map<String, Double>) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(
                input,
                /*isBinary=*/true,
                o -> ((Map<String, Double>) o).get(config.getConfigModel().classLabels.get(0)),
                explanationParams
        );
        return ExplanationUtil.initializeClassificationScore(score, explanations);
    }

    private Score<Map<String, Double>> scoreMulticlassWithExplanations(InputT input, ExplanationParams explanationParams) {
        throw new UnsupportedOperationException("Multiclass prediction explanations are not supported.");
    }

    private List<Explanation> scoreWithExplanations(InputT input, boolean isBinary, Function<OutputT, Double> toScore, ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        double originalScore = toScore.apply(score(input, verticesPipeLine, null));

        List<BaseDataStructure> dpOutputs = new ArrayList<>();
        // Outputs of the first stage's vertices are collected as the data-prep outputs, in that
        // stage's order.
        for (Vertex<InputT, OutputT> v: verticesPipeLine.verticesPipeLineList.get(0)) {
            dpOutputs.add((BaseDataStructure) verticesPipeLine.allResult.get(v.getVertexDataContainer().getVertexName()).getOutput().getOutputData());
        }

        boolean performExplanations = ExplanationUtil.performExplanation(dpOutputs, originalScore, explanationParams);
        // Null is returned when ExplanationUtil declines to explain, and that null is what reaches
        // the score initializers.
        if (!performExplanations) return null;

        // The metric is read from the blueprint meta info under the key "Metric" and is null when
        // that key is absent.
        String metric = config.getConfigBluePrint().metaInfo.get("Metric");
        List<Tuple<String, Double>> scores = new ArrayList<>(explanationParams.getFeatureImpact().size());

        // Each feature gets one full pipeline run per candidate value, so 3 features with 4 values
        // each add 12 runs to the baseline.
        for (String feature: explanationParams.getFeatureImpact().keySet()) {
            ExplanationParams.FeatureImpact featureImpact = explanationParams.getFeatureImpact().get(feature);
            double[] synthPreds = new double[featureImpact.getFeatureValues().length];
            for (int i = 0; i < featureImpact.getFeatureValues().length; i++) {
                Object featureValue = featureImpact.getFeatureValues()[i];
                // The override map holds only the current feature, so each synthetic score changes
                // one feature at a time.
                Map<String, Object> overrideDpOutput = new HashMap<>();
                overrideDpOutput.put(feature, featureValue);
                verticesPipeLine = pipeLineBuilder.build();
                synthPreds[i] = toScore.apply(score(input, verticesPipeLine, overrideDpOutput));
            }
            // The feature's impact score combines the baseline with its synthetic scores and
            // weights under the metric.
            double score = ExplanationUtil.computeScore(
                originalScore,
                synthPreds,
                featureImpact.getWeights(),
                isBinary,
                metric
            );
            scores.add(Tuple.create(feature, score));
        }

        return ExplanationUtil.computeExplanations(
                dpOutputs,
                scores,
                explanationParams
        );
    }

    public VerticesPipeLine.Builder<InputT, OutputT> getPipeLineBuilder() {
        return pipeLineBuilder;
    }
}

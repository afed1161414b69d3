/*
 * Runs a layered pipeline of vertices to score one input, and can explain a regression or
 * binary-classification score by re-scoring with single feature values overridden. Each scoring
 * call builds a pipeline from the builder, pushes the input into its input vertices, then runs the
 * layers in order, sequentially or on a shared cached thread pool, storing each vertex's container
 * in the pipeline's allResult map before the output vertex yields the result. Explanation calls
 * merge caller parameters over the defaults, check thresholds against the first layer's outputs,
 * then score once per feature value to build weighted impact scores that computeExplanations ranks
 * and normalises.
 */
package com.dorralin.general.v1_4_26;

import com.dorralin.common.v1_4_26.BaseDataStructure;
import com.dorralin.common.v1_4_26.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationImpl;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ExplanationUtil;
import com.dorralin.prediction.NotImplementedException;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * <p>
 * Hold the graph of Vertices with Input-Node and Output-Node, which define actual scoring mechanism.
 * Through all Nodes, which are directly or indirectly connected to Input-Node.
 * </p>
 * <p>
 * Hint: Depending on number of CPU cores and whether prediction is executed from multi thread
 * or not, it might be reasonable to turn on performing prediction processing concurrently.
 * </p>
 */
@SuppressWarnings("unchecked")
public class BluePrint<InputT, OutputT> implements Serializable {

    /**
     * Supplies the class labels and the Metric meta entry that the explanation paths read.
     */
    private final ConfigReader config;
    private final boolean doConcurrently;
    /**
     * One cached pool is shared by every BluePrint instance; being static, it is not part of the
     * serialized state.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private final VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder;
    /**
     * When null, both explanation entry points throw UnsupportedOperationException.
     */
    private final ExplanationParams defaultExplanationParams;

    BluePrint(ConfigReader config,
              boolean doConcurrently,
              VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder,
              ExplanationParams defaultExplanationParams) {
        this.config = config;
        this.doConcurrently = doConcurrently;
        this.pipeLineBuilder = pipeLineBuilder;
        this.defaultExplanationParams = defaultExplanationParams;
    }

    /**
     * Leaves config and default explanation parameters null, so only plain scoring is available.
     */
    BluePrint(boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this(null, doConcurrently, pipeLineBuilder, null);
    }

	/**
	 * Score specified input DataStructure and get scoring result DataStructure
	 *
	 * @param input - DataStructure used as scoring prediction input
	 * @return predictions as DataStructure
	 */
	public OutputT score(InputT input) {
        // Building the pipeline here gives this call its own vertex inputs and allResult map, as
        // long as build() returns a new pipeline.
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        return score(input, verticesPipeLine, null);
	}

    public OutputT score(InputT input,
                         VerticesPipeLine<InputT, OutputT> verticesPipeLine,
                         Map<String, Object> overrideDpFeatures) {
		// Only input vertices receive the input; overrideDpFeatures is null for plain scoring and
		// carries one replaced feature value during an explanation run.
		for (Vertex<InputT, OutputT> vertex : verticesPipeLine.inputs) {
            vertex.getVertexDataContainer().getInput().set(input, overrideDpFeatures);
		}
		try {
			// Layers run in list order, and each finishes before the next starts because invokeAll
			// waits for all its tasks.
			for (List<Vertex<InputT, OutputT>> vertices : verticesPipeLine.verticesPipeLineList) {
				// Single-vertex layers and non-concurrent blueprints call the vertices directly on
				// the current thread.
				if (doConcurrently && vertices.size() > 1) {
					for (Future<VertexDataContainer<InputT, OutputT>> future : executorService.invokeAll(vertices)) {
						// A vertex failure surfaces from get() as an ExecutionException, which the
						// generic catch below wraps in RuntimeException.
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
		} catch (NotImplementedException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    public Score<Double> scoreRegressionWithExplanations(InputT input, ExplanationParams explanationParams) {
        if (defaultExplanationParams == null) {
            throw new UnsupportedOperationException("Explanations are not supported");
        }

        ExplanationParams params = defaultExplanationParams;

        // Caller values override defaults only where set: maxCodes above zero and thresholds that
        // are not NaN, so maxCodes 0 with thresholdLow 0.2 keeps the default maxCodes and uses
        // 0.2.
        if (explanationParams.getMaxCodes() > 0) {
            params = params.withMaxCodes(explanationParams.getMaxCodes());
        }

        if (!Double.isNaN(explanationParams.getThresholdLow())) {
            params = params.withThresholdLow(explanationParams.getThresholdLow());
        }

        if (!Double.isNaN(explanationParams.getThresholdHigh())) {
            params = params.withThresholdHigh(explanationParams.getThresholdHigh());
        }

        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        // The output is cast to Double, so this entry point fits pipelines whose output is a
        // single number.
        double score = (Double) score(input, verticesPipeLine, null);
        // The explanation pass builds its own pipelines and scores the input again.
        List<Explanation> explanations = scoreWithExplanations(
                input,
                false,
                o -> (Double) o,
                params);
        return ExplanationUtil.initializeRegressionScore(score, explanations);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input,
                                                                          ExplanationParams explanationParams) {
        if (defaultExplanationParams == null) {
            throw new UnsupportedOperationException("Explanations are not supported");
        }

        ExplanationParams params = defaultExplanationParams;

        if (explanationParams.getMaxCodes() > 0) {
            params = params.withMaxCodes(explanationParams.getMaxCodes());
        }

        if (!Double.isNaN(explanationParams.getThresholdLow())) {
            params = params.withThresholdLow(explanationParams.getThresholdLow());
        }

        if (!Double.isNaN(explanationParams.getThresholdHigh())) {
            params = params.withThresholdHigh(explanationParams.getThresholdHigh());
        }

        // Exactly two class labels select the binary path; any other count goes to the multiclass
        // path, which throws UnsupportedOperationException.
        if (config.getConfigModel().classLabels.size() == 2) {
            return scoreBinaryWithExplanations(input, params);
        } else {
            return scoreMulticlassWithExplanations(input, params);
        }
    }

    private Score<Map<String, Double>> scoreBinaryWithExplanations(
            InputT input,
            ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        Map<String, Double> score = (Map<String, Double>) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(
                input,
                true,
                o -> ((Map<String, Double>) o).get(config.getConfigModel().classLabels.get(0)),
                explanationParams);

        return ExplanationUtil.initializeClassificationScore(score, explanations);
    }

    private Score<Map<String, Double>> scoreMulticlassWithExplanations(
            InputT input,
            ExplanationParams explanationParams) {
        throw new UnsupportedOperationException("Multiclass prediction explanations are not supported.");
    }

    @SuppressWarnings("unchecked")
    private List<Explanation> scoreWithExplanations(InputT input,
                                                    boolean isBinary,
                                                    Function<OutputT, Double> toScore,
                                                    ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        double originalScore = toScore.apply(score(input, verticesPipeLine, null));
        List<BaseDataStructure> dpOutputs = new ArrayList<>();
        // The first layer's outputs supply the exposure for the threshold check and the feature
        // values shown in explanations.
        for (Vertex<InputT, OutputT> v : verticesPipeLine.verticesPipeLineList.get(0)) {
            dpOutputs.add((BaseDataStructure) verticesPipeLine.allResult.get(v.getVertexDataContainer().getVertexName())
                    .getOutput().getOutputData());
        }
        boolean performExplanations = performExplanation(dpOutputs, originalScore, explanationParams);
        // A score inside the threshold band returns null rather than an empty list.
        if (!performExplanations) {
            return null;
        }
        String metric = config.getConfigBluePrint().metaInfo.get("Metric");
        List<Tuple<String, Double>> scores = new ArrayList<>(explanationParams.getFeatureImpact().size());
        // Each feature is overridden with each of its candidate values in turn, and computeScore
        // combines these synthetic predictions with the weights, the original score and the
        // metric.
        for (String feature : explanationParams.getFeatureImpact().keySet()) {
            ExplanationParams.FeatureImpact<?> featureImpact = explanationParams.getFeatureImpact().get(feature);
            double[] synthPreds = new double[featureImpact.getFeatureValues().length];
            for (int i = 0; i < featureImpact.getFeatureValues().length; i++) {
                Object featureValue = featureImpact.getFeatureValues()[i];
                Map<String, Object> overrideDpOutput = new HashMap<>();
                overrideDpOutput.put(feature, featureValue);
                // A new pipeline per override keeps the previous run's inputs and allResult from
                // leaking into this one.
                verticesPipeLine = pipeLineBuilder.build();
                synthPreds[i] = toScore.apply(score(input, verticesPipeLine, overrideDpOutput));
            }
            double score = ExplanationUtil.computeScore(
                    originalScore,
                    synthPreds,
                    featureImpact.getWeights(),
                    isBinary,
                    metric);
            scores.add(Tuple.create(feature, score));
        }
        return computeExplanations(dpOutputs, scores, explanationParams);
    }

    public static List<Explanation> computeExplanations(
            List<BaseDataStructure> dpOutputs,
            List<Tuple<String, Double>> rawScores,
            ExplanationParams params) {
        List<Explanation> result = new ArrayList<>();

        List<Integer> indexes = IntStream.range(0, rawScores.size())
                .boxed()
                .collect(Collectors.toList());

        // Indexes are sorted by ascending absolute score so the largest impacts sit at the end;
        // scores 0.5, -2, 1 give index order 0, 2, 1.
        indexes.sort(Comparator.comparingDouble(i -> Math.abs(rawScores.get(i).getSecondItem())));

        double sumOfTopTen = 0d;
        // Sums the absolute values of up to ten largest impacts, read from the end; this is the
        // denominator for relative scores.
        int qty = Math.min(10, indexes.size());
        for (int j = 0; j < qty; j++) {
            sumOfTopTen += Math.abs(rawScores.get(indexes.get(indexes.size() - j - 1)).getSecondItem());
        }

        // Candidates are the last maxCodes indexes; with the example above and maxCodes 2, start
        // is 1 and the loop visits index 1 (score -2) then index 2 (score 1), largest first.
        int start = Math.max(0, indexes.size() - params.getMaxCodes());
        List<Integer> candidates = indexes.subList(start, indexes.size());
        for (int k = 0; k < candidates.size(); k++) {
            int j = candidates.get(candidates.size() - k - 1);
            Tuple<String, Double> fscore = rawScores.get(j);

            // Zero scores are dropped, so fewer than maxCodes explanations can come back; any kept
            // score makes sumOfTopTen nonzero, since the largest absolute score is at least as
            // big.
            if (Math.abs(fscore.getSecondItem()) > 0) {
                String featureName = fscore.getFirstItem();
                // String concatenation turns a null value into "null".
                String featureValue = findValue(dpOutputs, featureName) + "";
                double absoluteScore = fscore.getSecondItem();
                // The absolute score keeps its sign; in the example, -2 over 0.5 + 2 + 1 = 3.5
                // gives about -0.571.
                double relativeScore = absoluteScore / sumOfTopTen;

                result.add(new ExplanationImpl(featureName,
                        featureValue,
                        absoluteScore,
                        relativeScore,
                        params.getType(),
                        params));
            }
        }
        return result;
    }

    public static boolean performExplanation(
            List<BaseDataStructure> bsds,
            double pred,
            ExplanationParams params) {
        // The prediction is divided by the first output's exposure, so 3 with exposure 2 is
        // checked as 1.5; explanations run only when that falls below thresholdLow or above
        // thresholdHigh.
        pred /= bsds.get(0).exposure;
        return (pred < params.getThresholdLow()
                || pred > params.getThresholdHigh());
    }

    /**
     * Returns the value from the first output whose get does not throw IllegalArgumentException,
     * so list order decides which output wins.
     */
    private static Object findValue(List<BaseDataStructure> dpOutputs, String featureName) {
        for (BaseDataStructure bsd : dpOutputs) {
            try {
                return bsd.get(featureName);
            } catch (IllegalArgumentException ex) {
                /* Ignore */
            }
        }
        // Reached when no output holds the feature, including when the list is empty.
        throw new RuntimeException("Could not find value for feature " + featureName);
    }

	/**
	 * Exposes the builder so callers can build pipelines and call the three-argument score with
	 * their own overrides.
	 */
	public VerticesPipeLine.Builder<InputT, OutputT> getPipeLineBuilder() {
		return pipeLineBuilder;
	}
}

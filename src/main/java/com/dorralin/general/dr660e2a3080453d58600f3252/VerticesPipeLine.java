/*
 * Holds a built pipeline as ordered levels of vertices: the first level holds the entry vertices,
 * and the last vertex of the last level supplies the pipeline output. The Builder turns each
 * wrapped vertex into a Vertex, and every Vertex shares one result map. The constructor then picks
 * the pipeline input and, for blender models, merges it into every first-level vertex. Finally it
 * validates the offset and exposure column indexes against the input's double predictors.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a flow of tasks (vertices) for job in comprehensive pipeline
 */
public class VerticesPipeLine<InputT, OutputT> implements Serializable {
    Map<String,Object> overrideParams;
    final LinkedList<LinkedList<Vertex<InputT,OutputT>>> verticesPipeLineList;
    final LinkedList<Vertex<InputT,OutputT>> inputs;
    VertexInput<InputT> input = null;
    final VertexOutput<OutputT> output;
    /**
     * The single map handed to every Vertex that Builder.build creates, kept here after
     * construction.
     */
    final Map<String, VertexDataContainer<InputT, OutputT>> allResult;

    private VerticesPipeLine(final LinkedList<LinkedList<Vertex<InputT,OutputT>>> verticesPipeLineList, final Map<String, VertexDataContainer<InputT, OutputT>> allResult, final ConfigReader.ConfigColumnIndexes columnIndexes, boolean isBlender) {
        this.verticesPipeLineList = verticesPipeLineList;
        inputs = verticesPipeLineList.getFirst();
        // Calling getLast twice gives the final vertex of the final level;
        // WrappedVerticesPipeLineBuilder.checkConsistency requires that level to hold exactly one
        // element.
        VertexDataContainer<InputT, OutputT> lastVertexDataContainer = verticesPipeLineList.getLast().getLast().getVertexDataContainer();
        output = lastVertexDataContainer.getOutput();
        // For a blender, the pipeline input comes from the blender vertex, and each first-level
        // vertex's input is replaced by the result of merging its own input with the blender's.
        if(isBlender) {
            input = lastVertexDataContainer.getInput();
            for (Vertex<InputT, OutputT> vertex : inputs) {
                vertex.getVertexDataContainer().setInput(vertex.getVertexDataContainer().getInput().merge(input));
            }
        } else{
            // Without a blender, only the first vertex of the first level defines the input, so
            // the consistency check below looks at that vertex alone.
            input =  inputs.getFirst().getVertexDataContainer().getInput();
        }
        this.allResult = allResult;
        // Runs only after input has been chosen, because the check reads input's double
        // predictors.
        checkConsistency(columnIndexes);
    }

    private void checkConsistency(final ConfigReader.ConfigColumnIndexes columnIndexes) {
        // if input is consistent with the user input indeed
        String[] doublePredictors = input.getDoublePredictors();
        // Example: with three double predictors, offsets {0, 4} give a max of 4, which is at least
        // 3, so the constructor throws; an empty offset list skips the check, since
        // Collections.max throws on an empty collection.
        if(columnIndexes.offset.size() > 0 ) {
            int maxIndex = Collections.max(columnIndexes.offset);
            if (maxIndex >= doublePredictors.length){
                throw new RuntimeException("The wrong index for offset");
            }
        }
        // Exposure is checked only when hasExposure reports one, and it uses the same bound as the
        // offsets.
        if(columnIndexes.hasExposure() && columnIndexes.exposure >= doublePredictors.length){
            throw new RuntimeException("The wrong index for exposure");
        }
    }

    static class Builder<InputT, OutputT> implements Serializable {
        private final boolean isBlender;
        private final LinkedList<LinkedList<WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT>>> wrappedVerticesPipeLine;

        private final ConfigReader.ConfigColumnIndexes configColumnIndexes;

        Builder(final LinkedList<LinkedList<WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT>>> wrappedVerticesPipeLine, final ConfigReader.ConfigColumnIndexes columnIndexes, boolean isBlender) {
            this.wrappedVerticesPipeLine = wrappedVerticesPipeLine;
            configColumnIndexes = columnIndexes;
            this.isBlender = isBlender;
        }

        /**
         * Levels and their order are kept as in the wrapped pipeline. Each apply call copies its
         * container, so the wrapped lists are only read and build can be called again.
         */
        VerticesPipeLine<InputT, OutputT> build() {
            Map<String, VertexDataContainer<InputT, OutputT>> allResult = new HashMap<>();
            LinkedList<LinkedList<Vertex<InputT,OutputT>>> tasksPipelineList = new LinkedList<>();
            for (List<WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT>> oneLevelTask : wrappedVerticesPipeLine) {
                LinkedList<Vertex<InputT,OutputT>> vertices = new LinkedList<>();
                for (WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT> wrappedTask : oneLevelTask) {
                    Vertex<InputT, OutputT> vertex = wrappedTask.apply(allResult);
                    vertices.add(vertex);
                }
                tasksPipelineList.add(vertices);
            }
            return new VerticesPipeLine<>(tasksPipelineList, allResult, configColumnIndexes, isBlender);
        }
    }
}

/*
 * Runs one graph vertex as a Callable. call gathers its dependencies' containers from a result map
 * shared by all vertices, copies their data into this vertex's container, runs it and returns that
 * same container. Parents must already be in the shared map when call runs.
 */
package com.dorralin.general;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

public class Vertex<InputT, OutputT> implements Callable<VertexDataContainer<InputT, OutputT>>, Serializable {
    private Map<String, VertexDataContainer<InputT, OutputT>> allResult;
    private final VertexDataContainer<InputT, OutputT> vertexDataContainer;

    Vertex(Map<String, VertexDataContainer<InputT, OutputT>> allResult, VertexDataContainer<InputT, OutputT> VertexDataContainer) {
        this.allResult = allResult;
        this.vertexDataContainer = VertexDataContainer;
    }

    @Override
    public VertexDataContainer<InputT, OutputT> call() {
        final VertexDataContainer[] parents = getParentResults();
        vertexDataContainer.copyFrom(parents);
        vertexDataContainer.run();
        return vertexDataContainer;
    }

    VertexDataContainer<InputT, OutputT> getVertexDataContainer() {
        return vertexDataContainer;
    }

    /**
     * Keeps the order of getDependencies; a name absent from the map leaves a null slot.
     */
    private VertexDataContainer[] getParentResults() {
        final VertexDataContainer[] vertexDataContainers = new VertexDataContainer[vertexDataContainer.getDependencies().length];
        for (int i = 0; i < vertexDataContainer.getDependencies().length; i++) {
            final String dependency = vertexDataContainer.getDependencies()[i];
            vertexDataContainers[i] = allResult.get(dependency);
        }
        return vertexDataContainers;
    }
}

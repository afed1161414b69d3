/*
 * Runs one vertex of a graph as a Callable. It looks up its parents' containers in a shared result
 * map using the names in its own container's dependency list, copies their data in, runs the
 * container and returns that same container. Every parent must already be in the map when call
 * runs; a name with no mapping leaves a null slot.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

public class Vertex<InputT, OutputT>
    implements Callable<VertexDataContainer<InputT, OutputT>>, Serializable {
  private final Map<String, VertexDataContainer<InputT, OutputT>> allResult;
  private final VertexDataContainer<InputT, OutputT> vertexDataContainer;

  Vertex(
      Map<String, VertexDataContainer<InputT, OutputT>> allResult,
      VertexDataContainer<InputT, OutputT> VertexDataContainer) {
    this.allResult = allResult;
    this.vertexDataContainer = VertexDataContainer;
  }

  @Override
  public VertexDataContainer<InputT, OutputT> call() {
    final VertexDataContainer[] parents = getParentResults();

    // Copying comes first so that run works on data taken from the parents.
    vertexDataContainer.copyFrom(parents);
    vertexDataContainer.run();

    return vertexDataContainer;
  }

  VertexDataContainer<InputT, OutputT> getVertexDataContainer() {
    return vertexDataContainer;
  }

  private VertexDataContainer[] getParentResults() {
    VertexDataContainer[] vertexDataContainers =
        new VertexDataContainer[vertexDataContainer.getDependencies().length];

    for (int i = 0; i < vertexDataContainer.getDependencies().length; i++) {
      String dependency = vertexDataContainer.getDependencies()[i];
      vertexDataContainers[i] = allResult.get(dependency);
    }

    return vertexDataContainers;
  }
}

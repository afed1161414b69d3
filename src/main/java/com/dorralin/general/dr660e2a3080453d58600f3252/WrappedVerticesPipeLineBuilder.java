/*
 * Collects configured vertices one at a time and places each on a level of a list of lists, so
 * that a vertex sits at least one level after every dependency it names. Level 0 is created in the
 * constructor and receives DP and single-node vertices. Any other vertex goes to the level after
 * its deepest dependency, and a blender goes into its own final level, after which no further
 * vertex may be added. build checks the shape of the levels and hands them to
 * VerticesPipeLine.Builder, telling it whether a blender exists.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * handle raw, unstructured task chain to wrap it into logical set of parent-children relations
 */
public class WrappedVerticesPipeLineBuilder<InputT, OutputT> implements Serializable {
    /**
     * Both maps record, by vertex name, the level index of each added vertex; addDPToPipeLine and
     * addToPipeLine write the same index into each.
     */
    private final Map<String, Integer> allVertices = new HashMap<>();
    private final Map<String, Integer> allParents = new HashMap<>();
    private final LinkedList<LinkedList<VertexInstance<InputT,OutputT>>> wrappedVerticesPipeLine = new LinkedList<>();
    private final LinkedList<VertexInstance<InputT,OutputT>> wrappedDpVertices = new LinkedList<>();
    /**
     * Holds at most one blender, because checkAbilityToAddTask rejects any addVertex call once
     * this list is non-empty.
     */
    private final LinkedList<VertexInstance<InputT,OutputT>> wrappedBlender = new LinkedList<>();
    private final TaskFactory[] taskFactory;
    private final ConfigReader.ConfigModel configModel;
    private final ConfigReader.ConfigColumnIndexes columnIndexes;
    /**
     * Index of the last level created by addToPipeLine; level 0 exists from the start, so the
     * counter starts at 0.
     */
    private int chainCounter = 0;

    WrappedVerticesPipeLineBuilder(final TaskFactory[] taskFactory, final ConfigReader.ConfigModel configModel, final ConfigReader.ConfigColumnIndexes columnIndexes) {
        this.taskFactory = taskFactory;
        this.configModel = configModel;
        this.columnIndexes = columnIndexes;
        // Level 0 is this same list object, so later additions to wrappedDpVertices appear in the
        // pipeline without being re-inserted.
        wrappedVerticesPipeLine.add(wrappedDpVertices);
    }

    void addVertex(int modelIndex, ConfigReader.ConfigVertex configVertex, final boolean canBeBlender, final ConfigReader.ConfigBluePrint configBluePrint ) throws IOException {
        // Checked before the task is built, so a vertex added after a blender fails without
        // calling the task factory.
        checkAbilityToAddTask();
        // isTS is false when no blueprint is given.
        TaskFactory.BaseTask baseTask = getTask(modelIndex, configVertex, configBluePrint != null && configBluePrint.isTS);
        Constants.Model model = configModel.type;
        VertexDataContainer<InputT, OutputT> vertexDataContainer = VertexDataContainer.createVertexDataContainer(
                baseTask,
                model,
                Constants.Action.fromString(configVertex.info.get("type")),
                configVertex,
                columnIndexes,
                configModel.classLabels,
                taskFactory[modelIndex].getResourcePathStrategy(),
                canBeBlender,
                configBluePrint
        );
        // DP and single-node vertices go to level 0 whatever their dependencies, a blender takes
        // the final level, and any other vertex is placed by its dependencies.
        if (vertexDataContainer.isDP() || vertexDataContainer.isSingleNodeModel()) {
            addDPToPipeLine(vertexDataContainer);
        } else {
            if(vertexDataContainer.isBlender()) {
                addBlenderToPipeLine(vertexDataContainer);
            }else{
                addToPipeLine(vertexDataContainer);
            }
        }
    }

    public LinkedList<LinkedList<VertexInstance<InputT,OutputT>>> getWrappedVerticesPipeLine() {
        return wrappedVerticesPipeLine;
    }

    BluePrint<InputT,OutputT> build(final ConfigReader config, final boolean doConcurrently) {
        checkConsistency();
        return new BluePrint<>(
                config,
                doConcurrently,
                new VerticesPipeLine.Builder<>(this.wrappedVerticesPipeLine, columnIndexes, wrappedBlender.size() > 0)
        );
    }

    protected TaskFactory.BaseTask getTask(int modelIndex, ConfigReader.ConfigVertex configVertexConfig, final boolean isTS) {
        return taskFactory[modelIndex].buildTask(configVertexConfig.info.get("name"),
                configVertexConfig.info.get("code"),
                configVertexConfig.info.get("type"), isTS);
    }

    /**
     * DP-vertex is added only at first place
     * @param vertexDataContainer vertex definition
     */
    protected void addDPToPipeLine(VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT> wrappedVertex = createWrappedTask(vertexDataContainer);
        wrappedDpVertices.add(wrappedVertex);
        getAllVertices().put(vertexDataContainer.getVertexName(), getChainCounter());
        getAllParents().put(vertexDataContainer.getVertexName(), getChainCounter());
    }

    protected void addToPipeLine(VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        int parentChainIndex = retrieveParentChainIndex(vertexDataContainer);
        // vertex is after its dependencies at least on 1 position
        int currentIndex = parentChainIndex + 1;
        LinkedList<WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT>> currentChain;
        // add new task level, all high level should be already in place
        if(currentIndex > getChainCounter() && currentIndex >= getWrappedVerticesPipeLine().size()){
            currentChain = new LinkedList<>();
            incrementChainCounter();
            getWrappedVerticesPipeLine().add(currentChain);
        }else{
            currentChain = getWrappedVerticesPipeLine().get(currentIndex);
        }
        getAllParents().put(vertexDataContainer.getVertexName(), currentIndex);
        WrappedVerticesPipeLineBuilder.VertexInstance<InputT,OutputT> wrappedTask = createWrappedTask(vertexDataContainer);
        getAllVertices().put(vertexDataContainer.getVertexName(), currentIndex);
        currentChain.add(wrappedTask);
    }

    private void addBlenderToPipeLine(VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT> wrappedVertex = createWrappedTask(vertexDataContainer);
        wrappedBlender.add(wrappedVertex);
        // The blender list becomes the last level, and because checkAbilityToAddTask blocks any
        // addition after it, it is appended only once.
        getWrappedVerticesPipeLine().addLast(wrappedBlender);
    }

    /**
     * Returns the highest level among the vertex's dependencies, or -1 when it has none; for
     * example, dependencies on levels 0 and 2 give 2, which places the vertex at level 3.
     */
    private int retrieveParentChainIndex(VertexDataContainer<InputT, OutputT> vertexDataContainer){
        // iterate over all dependencies to set vertex into correct chain level
        int currentParentIndex = -1;
        for (String parentVertexName : vertexDataContainer.getDependencies()) {
            int parentIndex;
            if (!getAllParents().containsKey(parentVertexName)) {
                // check if the parent vertex has been already added as the current vertex, (not be a parent!)
                parentIndex = getAllVertices().getOrDefault(parentVertexName, -1);
                // type was not found anywhere. It is possible problem with config file
                if (parentIndex == -1) {
                    // A dependency must already have been added, so the config has to list parents
                    // before their children.
                    throw new RuntimeException("Config error. The parent vertex has to be represented among all vertices");
                }
            } else {
                parentIndex = getAllParents().get(parentVertexName);
            }
            // take maximum parent index to use latest parent, from the left side
            currentParentIndex = Math.max(currentParentIndex, parentIndex);
        }
        return currentParentIndex;
    }

    /**
     *  wrap config task and parent relation over it (represent 'current-parent' relation)
     * @param vertexDataContainer vertex definition
     * @return new wrapped vertex instance
     */
    static <InputT, OutputT> VertexInstance<InputT,OutputT> createWrappedTask(VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        return new VertexInstance<>(vertexDataContainer);
    }

    static class VertexInstance<InputT,OutputT> implements Serializable {
        private final VertexDataContainer<InputT, OutputT> vertexDataContainer;

        VertexInstance(VertexDataContainer<InputT, OutputT> vertexDataContainer) {
            this.vertexDataContainer = vertexDataContainer;
        }

        /**
         * Each call builds a Vertex around a fresh copy of the container, together with the shared
         * result map passed in by VerticesPipeLine.Builder.
         */
        public Vertex<InputT,OutputT> apply(final Map<String, VertexDataContainer<InputT, OutputT>> stringVertexDataContainerMap) {
            return new Vertex<>(
                    stringVertexDataContainerMap,
                    vertexDataContainer.copy()
                );
        }
    }

    public ConfigReader.ConfigModel getConfigModel() {
        return configModel;
    }

    Map<String, Integer> getAllVertices() {
        return allVertices;
    }

    Map<String, Integer> getAllParents() {
        return allParents;
    }

    TaskFactory[] getTaskFactory() {
        return taskFactory;
    }

    int getChainCounter() {
        return chainCounter;
    }

    void incrementChainCounter() {
        this.chainCounter++;
    }

    void resetChainCounter() {
        this.chainCounter = 0;
    }

    private void checkAbilityToAddTask() {
        if(wrappedBlender.size() > 0){
            throw new RuntimeException("Wrong configuration for blender");
        }
    }

    private void checkConsistency() {
        if(wrappedVerticesPipeLine.size() < 1){
            throw new RuntimeException("Count of tasks in the model could not be less than 1");
        }
        // Level 0 is the DP level; when it is the only level, its first vertex is the single-node
        // model and must name no dependencies.
        LinkedList<VertexInstance<InputT,OutputT>> dpNodes = wrappedVerticesPipeLine.getFirst();
        if(wrappedVerticesPipeLine.size() == 1 && dpNodes.getFirst().vertexDataContainer.getDependencies().length > 0){
            throw new RuntimeException("The single node model does not have to have parent's relation");
        }
        // The final level must hold one vertex, because VerticesPipeLine takes its output from
        // there: a lone model vertex, the deepest vertex or the blender.
        if(wrappedVerticesPipeLine.getLast().size() != 1){
            throw new RuntimeException("The last list in the chain has to contain single element");
        }
        // Several level-0 vertices are allowed only when a blender exists to combine them.
        if(dpNodes.size() > 1 && wrappedBlender.size() == 0){
            throw new RuntimeException("The blender node has to be added as a final vertex for the blender model");
        }
    }
}

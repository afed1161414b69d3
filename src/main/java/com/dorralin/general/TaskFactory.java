/*
 * Builds the tasks that carry out a model graph's vertices, each pairing a name and a code with an
 * AbstractDRTask implementation. Both buildTask forms go through getTask. When the second argument
 * is the DP transformer name, it builds a plain or time-series preprocessing task. Otherwise
 * createTask maps the action string to a transformer, estimator or idle task and loads the class
 * reflectively. One ResourcePathStrategy, fixed at construction, turns each (vertex name, resource
 * code) pair into the path that tasks read parameters from, and it is passed on to tasks that are
 * ResourcePath.Container. Construction failures are rethrown as RuntimeException naming the
 * vertex.
 */
package com.dorralin.general;

import com.dorralin.common.AbstractDRTask;
import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.BaseTransformer;
import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.ResourcePath;
import com.dorralin.common.Transformer;
import com.dorralin.common.VertexHelper;
import com.dorralin.common.preprocessing.DataPreprocessor;
import com.dorralin.common.preprocessing.TimeSeriesDataPreprocessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class TaskFactory implements Serializable {
    /**
     * Consulted by getClass under the task code before it falls back to loading the class by its
     * name.
     */
    private final Map<String, Class<?>> classMap = new HashMap<>();

    private final ResourcePathStrategy resourcePathStrategy;

    TaskFactory(ResourcePathStrategy resourcePathStrategy) {
        this.resourcePathStrategy = resourcePathStrategy;
    }

    /**
     * Same as the four-argument form with isTS false, so a DP vertex gets the plain preprocessor.
     */
    public BaseTask buildTask(String key, String taskCode, String taskName){
        return getTask(key, taskCode, taskName, false);
    }

    /**
     * The first argument names the vertex whose resources are read, the second is compared with
     * the DP code and otherwise becomes the task code, and the third is the action string; isTS
     * only matters on the DP route.
     */
    public BaseTask buildTask(String key, String taskCode, String taskName, boolean isTS) {
        return getTask(key, taskCode, taskName, isTS);
    }

    /**
     * Wraps a plain function as a transform with nothing to read; its code is ANONYMOUS, which
     * VertexDataContainer.isAnonymousTransform looks for.
     */
    public BaseTask buildAnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
        return new AnonymousTask(transform);
    }

    public ResourcePathStrategy getResourcePathStrategy() {
        return resourcePathStrategy;
    }


    /**
     * Common view of every built task: the name and code used for resource lookup and the
     * implementation that does the work.
     */
    public interface BaseTask extends Serializable{
         String getTaskName();
         String getTaskCode();
         AbstractDRTask getImplementation();
    }
    /**
     * Task backed by a reflectively created AbstractDRTask whose parameters are loaded while the
     * Task is constructed.
     */
    public static class Task implements BaseTask {
        final AbstractDRTask task;
        final String taskName;
        final String taskCode;

        Task(ResourcePathStrategy resourcePathStrategy,
             AbstractDRTask task,
             String taskName, String taskCode) throws Exception {
            this.task = task;

            this.taskName = taskName;
            this.taskCode = taskCode;

            // Parameters are read from the path the strategy gives for this name and code, so a
            // missing or unreadable resource makes construction throw.
            this.task.readParameters(resourcePathStrategy.getPath(taskName, taskCode));

            // Containers also receive the strategy so they can resolve further resource paths
            // themselves; this happens only after readParameters has run.
            if (this.task instanceof ResourcePath.Container) {
                ((ResourcePath.Container)this.task).setStrategy(resourcePathStrategy);
            }
        }
        public String getTaskName() {
            return taskName;
        }
        public String getTaskCode() {
            return taskCode;
        }

        public AbstractDRTask getImplementation(){
            return task;
        }
    }

    /**
     * DP vertex: a DataPreprocessor configured from three resources under the vertex name, always
     * reporting the DP transformer name as its code.
     */
    static class DataProcessor implements BaseTask {
        final DataPreprocessor dataPreprocessor;
        final String vertexName;

        DataProcessor(ResourcePathStrategy resourcePathStrategy,
                      String taskName) throws Exception {
            this.vertexName = taskName;

            // The three resource codes are fixed, so every DP vertex needs resources under these
            // names.
            final String dataConversionsPath = resourcePathStrategy.getPath(this.vertexName, "data_conversions");
            final String featureTransformationsPath = resourcePathStrategy.getPath(this.vertexName, "feature_transformations");
            final String featureAssignmentsPath = resourcePathStrategy.getPath(this.vertexName, "feature_assignments");

            this.dataPreprocessor = new DataPreprocessor(dataConversionsPath,
                    featureTransformationsPath,
                    featureAssignmentsPath);
        }

         public String getTaskName() {
            return this.vertexName;
        }
        public String getTaskCode() {
            return Constants.Transformers.DP.name();
        }

        public AbstractDRTask getImplementation(){
            return dataPreprocessor;
        }
    }

    /**
     * Time-series DP vertex: the same three-resource DataPreprocessor wrapped in a
     * TimeSeriesDataPreprocessor that also reads the ts_preprocessing resource; it reports the
     * same DP code as the plain form.
     */
    static class TSDataProcessor implements BaseTask {
        final TimeSeriesDataPreprocessor dataPreprocessor;
        final String vertexName;

        TSDataProcessor(ResourcePathStrategy resourcePathStrategy,
                        String taskName) throws Exception {
            this.vertexName = taskName;
            final String dataConversionsPath = resourcePathStrategy.getPath(this.vertexName, "data_conversions");
            final String featureTransformationsPath = resourcePathStrategy.getPath(this.vertexName, "feature_transformations");
            final String featureAssignmentsPath = resourcePathStrategy.getPath(this.vertexName, "feature_assignments");
            Transformer preprocessor = new DataPreprocessor(dataConversionsPath,
                    featureTransformationsPath,
                    featureAssignmentsPath);

            final String tsParams = resourcePathStrategy.getPath(this.vertexName, "ts_preprocessing");

            dataPreprocessor = new TimeSeriesDataPreprocessor(preprocessor, tsParams);
        }

        public String getTaskName() {
            return this.vertexName;
        }
        public String getTaskCode() {
            return Constants.Transformers.DP.name();
        }

        public AbstractDRTask getImplementation(){
            return dataPreprocessor;
        }
    }

    /**
     * Adapts a BiConsumer into a BaseTransformer, passing the input and output structures straight
     * to the function.
     */
    static class AnonymousTask implements BaseTask {
        private final AbstractDRTask task;
        AnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
            this.task = new BaseTransformer() {
                @Override
                public void transform(BaseDataStructure inputNode, BaseDataStructure outputNode) throws Exception {
                    transform.accept(inputNode, outputNode);
                }

                // Nothing to read, since the behaviour comes entirely from the supplied function.
                @Override
                public void readParameters(DRDataInputStream disParam) throws Exception {
                }
            };
        }

        public String getTaskName() {
            return "Anonymous";
        }
        public String getTaskCode() {
            return "ANONYMOUS";
        }

        public AbstractDRTask getImplementation(){
            return task;
        }
    }

    /**
     * Placeholder for IDLE actions: its implementation ignores both readParameters forms and no
     * resource is read when it is built.
     */
    static class IdleTask implements BaseTask {
        final String taskName;
        final String taskCode;
        final AbstractDRTask task = new AbstractDRTask() {
            @Override
            public void readParameters(String resourcename) throws Exception {
            }

            @Override
            public void readParameters(DRDataInputStream disParam) throws Exception {
            }
        };
        IdleTask(String vertexNode, String method) throws Exception {
            this.taskName = vertexNode;
            this.taskCode = method;
        }

        public String getTaskName() {
            return this.taskName;
        }
        public String getTaskCode() {
            return this.taskCode;
        }
        public AbstractDRTask getImplementation(){
            return task;
        }
    }

    /**
     * DP codes accept only the TRANSFORM action and otherwise throw, with key becoming the DP
     * task's vertex name. Other codes go to createTask with key as the vertex name and vertexNode
     * as the task code.
     */
    private BaseTask getTask(String key, String vertexNode, String method, boolean isTS) {
        if (vertexNode.equals(Constants.Transformers.DP.name())) {
            if (!Constants.Action.TRANSFORM.getAction().equals(method)) {
                throw new RuntimeException("Wrong method for DP");
            }
            if (isTS) {
                return getTsDpTask(key);
            }
            return getDpTask(key);
        }
        return createTask(key, method, vertexNode);
    }

    /**
     * Checked failures from reading the preprocessing resources are rethrown unchecked with the
     * vertex name in the message.
     */
    private BaseTask getDpTask(String vertexNode){
        try {
            return new DataProcessor(this.resourcePathStrategy, vertexNode);
        } catch (Exception e) {
            final String message = "An exception for vertex name: " + vertexNode;
            throw new  RuntimeException(message, e);
        }
    }

    private BaseTask getTsDpTask(String vertexNode){
        try {
            return new TSDataProcessor(this.resourcePathStrategy, vertexNode);
        } catch (Exception e) {
            final String message = "An exception for vertex name: " + vertexNode;
            throw new  RuntimeException(message, e);
        }
    }

    /**
     * Returns the class registered under key, otherwise the class named by path; a
     * ClassNotFoundException is rethrown unchecked.
     */
    private Class<?> getClass(String key, String path){
       try {
           return classMap.getOrDefault(key, Class.forName(path));
       }catch (ClassNotFoundException e){
           throw new RuntimeException(e);
       }
    }

    /**
     * Resolves the action from the method string and code, picks the implementation class for that
     * action, creates it with its no-argument constructor and wraps it in a Task that reads its
     * parameters.
     */
    private BaseTask createTask(String vertexNode, String method, String code){
        final Constants.Action action = Constants.Action.fromString(method, code);


        try{
            final Class<?> objClass;
            switch (action) {
                // TRANSFORM uses the transformer class that Constants gives for the code.
                case TRANSFORM: objClass = getClass(code, Constants.getTransformerClass(code));
                    break;
                // Both prediction actions load the estimator class that Constants gives for the
                // code.
                case PREDICT:
                case PREDICT_MARGIN:
                    Constants.Estimators estimator = Constants.Estimators.BaseModeler;
                    objClass = getClass(code, Constants.getEstimatorClass(code));
                    break;
                // IDLE loads no class and reads no resources.
                case IDLE: return new IdleTask(vertexNode, code);
                default: throw new RuntimeException(String.format("Wrong method [%s] for task", method));
            }
            // The cast throws if the loaded class is not an AbstractDRTask; that and any
            // reflective or parameter-reading error are caught below.
            return new Task(this.resourcePathStrategy,
                    (AbstractDRTask) objClass.newInstance(),
                    vertexNode, code);

        } catch (Exception e) {
            // The original message comes first, then the vertex name, with the cause chained.
            final String message = e.getMessage() + "\nAn exception during creation of the vertex: " + vertexNode + "\n";
            throw new  RuntimeException(message,e);
        }
    }

    /**
     * Maps a (vertex name, resource code) pair to a resource path for one model; modelId is fixed
     * for the strategy's lifetime.
     */
    public static abstract class ResourcePathStrategy implements Serializable, ResourcePath.Strategy {
        public final String modelId;

        ResourcePathStrategy(String modelId) {
            this.modelId = modelId;
        }

        public abstract String getPath(String vertexName, String code);
    }

    /**
     * Resolves paths through a per-vertex class whose name is built from modelId and the vertex
     * name in a fixed package; a new instance is created on every call, and VertexHelper derives
     * the path from it.
     */
    static class ResourcePathByClass extends ResourcePathStrategy {
        ResourcePathByClass(String modelId) {
            super(modelId);
        }

        public String getPath(String vertexName, String code) {
            Object object;
            try {
                object = Class.forName(String.format("com.dorralin.prediction.dr615b4569c0ec0e990ee71274.dr%s." +
                        "%s", modelId, vertexName)).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return VertexHelper.getResourcePath(object, code);
        }
    }

    /**
     * Builds paths as plain strings: modelId 42, vertex v1 and code c give /dr42/v1/c, and with
     * subModelPath sub they give /dr42/sub/v1/c.
     */
    static class ResourcePathByString extends ResourcePathStrategy {
        private final String subModelPath;

        ResourcePathByString(String modelId, String subModelPath) {
            super(modelId);
            this.subModelPath = subModelPath;
        }

        /**
         * Leaves subModelPath null, so getPath uses the shorter form.
         */
        ResourcePathByString(String modelId) {
            this(modelId, null);
        }

        public String getPath(String vertexName, String code) {
            if (subModelPath == null) {
                return "/dr" + modelId + "/" + vertexName + "/" + code;
            }
            return "/dr" + modelId + "/" + subModelPath + "/" + vertexName + "/" + code;
        }
    }


}

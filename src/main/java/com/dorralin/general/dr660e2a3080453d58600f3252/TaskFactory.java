/*
 * Turns a vertex name, task code and task type into a BaseTask wrapper around an AbstractDRTask
 * implementation. The DP task code takes its own path and becomes a data preprocessor, with a time
 * series variant when isTS is set; every other code goes through Constants.Action. That path
 * resolves a class name, loads the class reflectively, instantiates it and feeds it parameters.
 * Those parameters come from the ParameterLoader given at construction, which every built task
 * shares. Construction failures come back as RuntimeException carrying the vertex name and the
 * original cause.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataPreprocessor;
import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.ScoringCodePreprocessing;
import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.TimeSeriesDataPreprocessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class TaskFactory implements Serializable {

  /**
   * Caches loaded classes by task code, not by class name, so the first class name resolved for a
   * code is reused for every later task with that code.
   */
  private final Map<String, Class<?>> classMap = new HashMap<>();
  /**
   * Looks up parameter streams by (vertex name, key); the key is the task code or a fixed section
   * name.
   */
  private final ParameterLoader parameterLoader;

  TaskFactory(ParameterLoader parameterLoader) {
    this.parameterLoader = parameterLoader;
  }

  /**
   * Builds a task for a vertex. Data preprocessing tasks are built as preprocessors, other tasks
   * are instantiated from their task code and read their parameters.
   *
   * @param taskName a name of the task (vertex name)
   * @param taskCode a task code that represents the task
   * @param taskType a task type - see {@code Constants.Action} for details
   * @return a new task.
   */
  public BaseTask buildTask(String taskName, String taskCode, String taskType) {
    // Passes isTS as false, so a DP task code always yields the non time series preprocessor here.
    return getTask(taskName, taskCode, taskType, false);
  }

  /**
   * Builds a task for a vertex. Data preprocessing tasks are built as preprocessors, other tasks
   * are instantiated from their task code and read their parameters.
   *
   * @param taskName a name of the task (vertex name)
   * @param taskCode a task code that represents the task
   * @param taskType a task type - see {@code Constants.Action} for details
   * @param isTS is time series task.
   * @return a new task.
   */
  public BaseTask buildTask(String taskName, String taskCode, String taskType, boolean isTS) {
    return getTask(taskName, taskCode, taskType, isTS);
  }

  /**
   * Builds an anonymous task that runs the given transform. The first argument of the transform is
   * the input {@code BaseDataStructure}, the second one is the output {@code BaseDataStructure} to
   * fill.
   *
   * @param transform a transform lambda.
   * @return a new anonymous task
   */
  public BaseTask buildAnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
    // The wrapper reports the name "Anonymous" and the code "ANONYMOUS" and reads no parameters,
    // so no loader entry is needed.
    return new AnonymousTask(transform);
  }

  /**
   * Hands back the loader given at construction; every task this factory builds reads from it.
   */
  public ParameterLoader getResourcePathStrategy() {
    return parameterLoader;
  }

  /**
   * DP is handled before createTask because it is never resolved by class name; taskCode must be
   * non-null, and DP with any type other than TRANSFORM throws.
   */
  private BaseTask getTask(String vertexName, String taskCode, String taskType, boolean isTS) {
    if (taskCode.equals(Constants.Transformers.DP.name())) {
      if (!Constants.Action.TRANSFORM.getAction().equals(taskType)) {
        throw new RuntimeException("Wrong method for DP");
      }
      if (isTS) {
        return getTsDpTask(vertexName);
      }
      return getDpTask(vertexName);
    }

    return createTask(vertexName, taskType, taskCode);
  }

  /**
   * The DataProcessor constructor reads parameter streams and may throw checked exceptions; they
   * are rethrown unchecked with the vertex name, and the cause is kept.
   */
  private BaseTask getDpTask(String vertexName) {
    try {
      return new DataProcessor(parameterLoader, vertexName);
    } catch (Exception e) {
      String message = "An exception for vertex name: " + vertexName;
      throw new RuntimeException(message, e);
    }
  }

  private BaseTask getTsDpTask(String vertexName) {
    try {
      return new TSDataProcessor(parameterLoader, vertexName);
    } catch (Exception e) {
      String message = "An exception for vertex name: " + vertexName;
      throw new RuntimeException(message, e);
    }
  }

  /**
   * A private overload, unrelated to Object.getClass. The class name is only used on a cache miss.
   * If Class.forName fails, computeIfAbsent records no mapping, so a later call with the same code
   * tries loading again.
   */
  private Class<?> getClass(String taskCode, String clazz) {
    return classMap.computeIfAbsent(
        taskCode,
        s -> {
          try {
            return Class.forName(clazz);
          } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * The action comes from both type and code. TRANSFORM resolves a transformer class, and PREDICT
   * and PREDICT_MARGIN both resolve an estimator class. IDLE returns early without reflection or
   * parameter reading, and any other action throws inside the try.
   */
  private BaseTask createTask(String vertexName, String taskType, String taskCode) {
    Constants.Action action = Constants.Action.fromString(taskType, taskCode);

    try {
      Class<?> clazz;
      switch (action) {
        case TRANSFORM:
          clazz = getClass(taskCode, Constants.getTransformerClass(taskCode));
          break;
        case PREDICT:
        case PREDICT_MARGIN:
          clazz = getClass(taskCode, Constants.getEstimatorClass(taskCode));
          break;
        case IDLE:
          return new IdleTask(vertexName, taskCode);
        default:
          throw new RuntimeException(String.format("Wrong method [%s] for task", taskType));
      }

      // newInstance needs an accessible no-argument constructor, and the cast fails unless the
      // class extends AbstractDRTask; both failures are caught below and rewrapped.
      return new Task(parameterLoader, (AbstractDRTask) clazz.newInstance(), vertexName, taskCode);
    } catch (Exception e) {
      // The message begins with the cause's message, which concatenates as the text "null" when
      // the cause has none, then names the vertex.
      String message =
          e.getMessage() + "\nAn exception during creation of the vertex: " + vertexName + "\n";
      throw new RuntimeException(message, e);
    }
  }

  /**
   * Parameters are read once, in the constructor, so a Task is ready to run as soon as it exists;
   * a read failure aborts its creation.
   */
  public static class Task implements BaseTask {
    final AbstractDRTask task;
    final String taskName;
    final String taskCode;

    Task(ParameterLoader parameterLoader, AbstractDRTask task, String taskName, String taskCode)
        throws Exception {
      this.task = task;
      this.taskName = taskName;
      this.taskCode = taskCode;

      // A rating table gets the loader itself and picks its own streams; any other implementation
      // reads exactly one stream keyed by (taskName, taskCode).
      if (this.task instanceof IRatingTable) {
        ((IRatingTable) this.task).setParameterLoader(parameterLoader);
      } else {
        this.task.readParameters(parameterLoader.getInputStream(taskName, taskCode));
      }
    }

    @Override
    public String getTaskName() {
      return taskName;
    }

    @Override
    public String getTaskCode() {
      return taskCode;
    }

    @Override
    public AbstractDRTask getImplementation() {
      return task;
    }
  }

  /**
   * Produced for the IDLE action; its implementation does nothing when asked to read parameters,
   * so no loader entry is needed for it.
   */
  static class IdleTask implements BaseTask {

    final String taskName;
    final String taskCode;
    /**
     * A field initializer, so each IdleTask gets its own no-op instance rather than sharing one.
     */
    final AbstractDRTask task =
        new AbstractDRTask() {
          @Override
          public void readParameters(DRDataInputStream dis) {}
        };

    IdleTask(String taskName, String taskCode) {
      this.taskName = taskName;
      this.taskCode = taskCode;
    }

    @Override
    public String getTaskName() {
      return taskName;
    }

    @Override
    public String getTaskCode() {
      return taskCode;
    }

    @Override
    public AbstractDRTask getImplementation() {
      return task;
    }
  }

  /**
   * Adapts a plain lambda into the task model by wrapping it in a BaseTransformer.
   */
  static class AnonymousTask implements BaseTask {

    private final AbstractDRTask task;

    AnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
      task =
          new BaseTransformer() {
            @Override
            public void transform(BaseDataStructure in, BaseDataStructure out) {
              // Forwards both structures unchanged; the lambda is responsible for filling the
              // output.
              transform.accept(in, out);
            }

            @Override
            public void readParameters(DRDataInputStream dis) {}
          };
    }

    @Override
    public String getTaskName() {
      return "Anonymous";
    }

    @Override
    public String getTaskCode() {
      return "ANONYMOUS";
    }

    @Override
    public AbstractDRTask getImplementation() {
      return task;
    }
  }

  /**
   * Builds the preprocessor eagerly from loader streams; the vertex name decides between two
   * layouts.
   */
  static class DataProcessor implements BaseTask {
    final AbstractDRTask dataPreprocessor;
    final String vertexName;

    DataProcessor(ParameterLoader parameterLoader, String taskName) throws Exception {
      this.vertexName = taskName;

      // The "SDP" vertex reads a single stream keyed by the DP code. getTaskCode is callable from
      // the constructor because it returns a constant and reads no fields.
      if (vertexName.equals("SDP")) {
        dataPreprocessor = new ScoringCodePreprocessing();
        DRDataInputStream dataConversionsPath =
            parameterLoader.getInputStream(vertexName, getTaskCode());
        dataPreprocessor.readParameters(dataConversionsPath);
      } else {
        // Other vertices read three named sections, which the DataPreprocessor constructor takes
        // in this order: conversions, transformations, assignments.
        DRDataInputStream dataConversionsPath =
            parameterLoader.getInputStream(vertexName, "data_conversions");
        DRDataInputStream featureTransformationsPath =
            parameterLoader.getInputStream(vertexName, "feature_transformations");
        DRDataInputStream featureAssignmentsPath =
            parameterLoader.getInputStream(vertexName, "feature_assignments");

        dataPreprocessor =
            new DataPreprocessor(
                dataConversionsPath, featureTransformationsPath, featureAssignmentsPath);
      }
    }

    @Override
    public String getTaskName() {
      return vertexName;
    }

    @Override
    public String getTaskCode() {
      return Constants.Transformers.DP.name();
    }

    @Override
    public AbstractDRTask getImplementation() {
      return dataPreprocessor;
    }
  }

  /**
   * The same layouts as DataProcessor, except that outside "SDP" the standard preprocessor is
   * wrapped for time series; the "SDP" branch has no such wrapping.
   */
  static class TSDataProcessor implements BaseTask {
    final AbstractDRTask dataPreprocessor;
    final String vertexName;

    TSDataProcessor(ParameterLoader parameterLoader, String taskName) throws Exception {
      this.vertexName = taskName;

      if (vertexName.equals("SDP")) {
        dataPreprocessor = new ScoringCodePreprocessing();
        DRDataInputStream dataConversionsPath =
            parameterLoader.getInputStream(vertexName, getTaskCode());
        dataPreprocessor.readParameters(dataConversionsPath);
      } else {
        DRDataInputStream dataConversionsParams =
            parameterLoader.getInputStream(vertexName, "data_conversions");
        DRDataInputStream featureTransformationsParams =
            parameterLoader.getInputStream(vertexName, "feature_transformations");
        DRDataInputStream featureAssignmentsParams =
            parameterLoader.getInputStream(vertexName, "feature_assignments");
        // The inner preprocessor is built from the same three sections as the non time series case
        // before it is wrapped.
        Transformer preprocessor =
            new DataPreprocessor(
                dataConversionsParams, featureTransformationsParams, featureAssignmentsParams);

        // The time series wrapper needs its own "ts_preprocessing" section in addition to the
        // three used by the inner preprocessor.
        DRDataInputStream tsParams = parameterLoader.getInputStream(vertexName, "ts_preprocessing");
        dataPreprocessor = new TimeSeriesDataPreprocessor(preprocessor, tsParams);
      }
    }

    @Override
    public String getTaskName() {
      return vertexName;
    }

    @Override
    public String getTaskCode() {
      return Constants.Transformers.DP.name();
    }

    @Override
    public AbstractDRTask getImplementation() {
      return dataPreprocessor;
    }
  }

  /**
   * The common view of every task kind built here; callers classify tasks by name, code and
   * implementation type.
   */
  public interface BaseTask extends Serializable {

    String getTaskName();

    String getTaskCode();

    AbstractDRTask getImplementation();
  }
}

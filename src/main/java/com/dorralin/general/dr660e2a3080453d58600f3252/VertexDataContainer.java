/*
 * Defines the per-vertex container that holds a task with its input and output, together with
 * static helpers. The helpers classify tasks by code, name and the estimator wrapped in a
 * BaseModeler. buildDataStructure allocates sparse or dense double storage plus a string array.
 * getQty works out how many values to copy from one parent slice. The two factories pick the time
 * series or single row container.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseEstimator;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.estimators.dr660e2a3080453d58600f3252.BaseModeler;
import com.dorralin.general.dr660e2a3080453d58600f3252.singlerow.SRDataContainer;
import com.dorralin.general.dr660e2a3080453d58600f3252.timeseries.TSDataContainer;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public interface VertexDataContainer<InputT, OutputT> extends Serializable {
  /**
   * The constant is compared first, so a null task code gives false instead of throwing.
   */
  public static boolean isDP(TaskFactory.BaseTask vertex) {
    return Constants.Transformers.DP.name().equals(vertex.getTaskCode());
  }

  /**
   * True for the "SingleNode" name, the RatingTableModel code, or a BaseModeler whose estimator
   * class simple name equals DUMMY's name; the task name must not be null.
   */
  public static boolean isSingleNodeModel(TaskFactory.BaseTask vertex) {
    return vertex.getTaskName().equals("SingleNode")
        || Constants.Estimators.RatingTableModel.name().equals(vertex.getTaskCode())
        || (isBaseModeler(vertex)
            && getEstimatorSimpleNameForBaseModeler(vertex).equals(Constants.Estimators.DUMMY.name()));
  }

  public static boolean isAnonymousTransform(TaskFactory.BaseTask vertex) {
    return "ANONYMOUS".equals(vertex.getTaskCode());
  }

  /**
   * Casts without checking, so call it only when isBaseModeler is true; a missing estimator gives
   * an empty string.
   */
  public static String getEstimatorSimpleNameForBaseModeler(TaskFactory.BaseTask vertex) {
    BaseEstimator estimator = ((BaseModeler) vertex.getImplementation()).getEstimator();
    if (estimator == null) {
      return "";
    }
    return estimator.getClass().getSimpleName();
  }

  /**
   * Requires both the code and the runtime type, which is what makes the cast in
   * getEstimatorSimpleNameForBaseModeler hold when it is guarded by this check.
   */
  public static boolean isBaseModeler(TaskFactory.BaseTask task) {
    return Constants.Estimators.BaseModeler.name().equals(task.getTaskCode())
        && task.getImplementation() instanceof BaseModeler;
  }

  /**
   * Returns false when blending is not allowed or the action is TRANSFORM. Otherwise it tests the
   * task code, or for a BaseModeler the wrapped estimator's simple class name, with
   * isBlenderCandidate.
   */
  public static boolean isBlender(
      TaskFactory.BaseTask vertex, boolean canBeBlender, Constants.Action action) {
    if (!canBeBlender) {
      return false;
    }

    if (action == Constants.Action.TRANSFORM) {
      return false;
    }

    String clazz = vertex.getTaskCode();
    if (isBaseModeler(vertex)) {
      clazz = getEstimatorSimpleNameForBaseModeler(vertex);
    }

    return Constants.Estimators.isBlenderCandidate(clazz);
  }

  /**
   * The string array starts with numString null entries.
   */
  public static BaseDataStructure buildDataStructure(
      boolean isSparse, boolean isSinglePrecision, int numDouble, int numString) {

    BaseDataStructure dataStructure = new BaseDataStructure();

    if (isSparse) {
      dataStructure.d = new SparseDoubleArray(numDouble);
    } else {
      dataStructure.d = new DenseDoubleArray(numDouble);
    }
    dataStructure.uses_single_precision = isSinglePrecision;
    dataStructure.s = new String[numString];
    return dataStructure;
  }

  void copyFrom(VertexDataContainer[] parents);

  /**
   * An explicit lengths[i][j] wins when present. Otherwise the count is the gap to the next
   * destination start, or inputSize minus the start for the last segment, capped by what the
   * parent has left. Example: src[i]={0,5}, dest[i]={0,3}, inputSize=10, parentSize=6. For j=0,
   * min(6-0, 3-0)=3; for j=1, min(6-5, 10-3)=1.
   */
  public static int getQty(
      int i,
      int j,
      int parentSize,
      int inputSize,
      int[][] src,
      int[][] dest,
      int[][] lengths) {
    if (lengths != null && lengths.length > i && lengths[i].length > j) {
      return lengths[i][j];
    }

    int qty = j < src[i].length - 1 ? dest[i][j + 1] - dest[i][j] : inputSize - dest[i][j];

    qty = Math.min(parentSize - src[i][j], qty);

    return qty;
  }

  VertexDataContainer<InputT, OutputT> copy();

  void run();

  VertexOutput<OutputT> score(VertexInput<InputT> input, CheckVertex.BaseParam param);

  VertexInput<InputT> getInput();

  void setInput(VertexInput<InputT> input);

  VertexOutput<OutputT> getOutput();

  String getVertexName();

  String[] getDependencies();

  boolean isDP();

  boolean isBlender();

  boolean isSingleNodeModel();

  /**
   * A null blueprint or one without isTS gives a single row container; only the time series
   * container receives the blueprint.
   */
  static <OutputT> VertexDataContainer createVertexDataContainer(
      TaskFactory.BaseTask baseTask,
      Constants.Model model,
      Constants.Action action,
      ConfigReader.ConfigVertex configVertexConfig,
      ConfigReader.ConfigColumnIndexes columnIndexes,
      List<String> labels,
      ParameterLoader parameterLoader,
      boolean canBeBlender,
      ConfigReader.ConfigBluePrint configBluePrint)
      throws IOException {
    if (configBluePrint != null && configBluePrint.isTS) {
      return new TSDataContainer<OutputT>(
          baseTask,
          model,
          action,
          configVertexConfig,
          columnIndexes,
          configBluePrint,
          labels,
          parameterLoader,
          canBeBlender);
    } else {
      return new SRDataContainer<OutputT>(
          baseTask,
          model,
          action,
          configVertexConfig,
          columnIndexes,
          labels,
          parameterLoader,
          canBeBlender);
    }
  }

  /**
   * Builds from explicit input and output parameters instead of config objects; isTS alone picks
   * the container kind.
   */
  static <OutputT> VertexDataContainer createVertexDataContainer(
      TaskFactory.BaseTask baseTask,
      Constants.Model model,
      Constants.Action action,
      CheckVertex.BaseParam in,
      CheckVertex.BaseParam out,
      String[] labels,
      boolean isTS) {
    if (isTS) {
      return new TSDataContainer<OutputT>(baseTask, model, action, in, out, labels);
    } else {
      return new SRDataContainer<OutputT>(baseTask, model, action, in, out, labels);
    }
  }
}

/*
 * Defines the per-vertex state that a graph run passes data through: a container takes its
 * parents' results with copyFrom, runs its task, and exposes its input, output, name and
 * dependency names. Static helpers classify a task to decide whether a vertex is DP, single-node,
 * anonymous or a blender. They use the task code and, for BaseModeler, the simple class name of
 * the wrapped estimator. The factory methods choose the time-series container when the blueprint
 * or flag asks for it, and the single-row one otherwise.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.BaseEstimator;
import com.dorralin.drmatrix.DenseDoubleArray;
import com.dorralin.drmatrix.SparseDoubleArray;
import com.dorralin.estimators.BaseModeler;
import com.dorralin.general.singlerow.SRDataContainer;
import com.dorralin.general.timeseries.TSDataContainer;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public interface VertexDataContainer<InputT, OutputT> extends Serializable {
    static boolean isDP(TaskFactory.BaseTask vertex) {
        return Constants.Transformers.DP.name().equals(vertex.getTaskCode());
    }

    /**
     * True for RatingTableModel, or for a BaseModeler wrapping an estimator whose simple class
     * name equals the DUMMY name. The short circuit reads the estimator name only once
     * isBaseModeler holds.
     */
    static boolean isSingleNodeModel(TaskFactory.BaseTask vertex) {
        return Constants.Estimators.RatingTableModel.name().equals(vertex.getTaskCode())
                || (isBaseModeler(vertex) && getEstimatorSimpleNameForBaseModeler(vertex).equals(Constants.Estimators.DUMMY.name()));
    }


    static boolean isAnonymousTransform(TaskFactory.BaseTask vertex) {
        return "ANONYMOUS".equals(vertex.getTaskCode());
    }

    /**
     * The task's implementation must be a BaseModeler or the cast throws; a missing estimator
     * yields an empty string rather than null, so equals comparisons on the result do not throw.
     */
    static String getEstimatorSimpleNameForBaseModeler(TaskFactory.BaseTask vertex) {
        BaseEstimator estimator = ((BaseModeler) vertex.getImplementation()).getEstimator();
        if (estimator == null) {
            return "";
        }

        return estimator.getClass().getSimpleName();
    }

    /**
     * Checks the implementation type as well as the code, so the cast in
     * getEstimatorSimpleNameForBaseModeler succeeds whenever this is true.
     */
    static boolean isBaseModeler(TaskFactory.BaseTask task) {
        return Constants.Estimators.BaseModeler.name().equals(task.getTaskCode()) && task.getImplementation() instanceof BaseModeler;
    }

    // A non-transform vertex whose estimator (or the one wrapped by BaseModeler) is a blender candidate
    static boolean isBlender(TaskFactory.BaseTask vertex, boolean canBeBlender, Constants.Action action) {
        if (!canBeBlender) {
            return false;
        }

        if (action == Constants.Action.TRANSFORM){
            return false;
        }

        // For BaseModeler the code alone is generic, so the wrapped estimator's class name is
        // tested instead.
        String clazz = vertex.getTaskCode();
        if (isBaseModeler(vertex)) {
            clazz = getEstimatorSimpleNameForBaseModeler(vertex);
        }

        return Constants.Estimators.isBlenderCandidate(clazz);
    }

    /**
     * Allocates numDouble double slots, sparse or dense, and numString string slots, which start
     * as null.
     */
    static BaseDataStructure buildDataStructure(boolean isSparse, boolean isSinglePrecision, int numDouble, int numString) {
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

    void copyFrom(VertexDataContainer[] parent);

    /**
     * Gives the count of values to take for entry index2 of group index. An explicit lengths entry
     * wins; otherwise it is the gap to the next offset, or for the last entry the remainder up to
     * currentQtyQty, capped by what the parent holds from its local index on. Example with
     * localIndexes {0,5}, offsets {0,3}, currentQtyQty 10 and parentQty 8: the first entry gives
     * 3, and the last gives min(8-5, 10-3) = 3.
     */
    static int getQty(int index, int index2, int parentQty, int currentQtyQty, int[][] localIndexes, int[][] offsets, int[][] lengths) {
        if (lengths != null && lengths.length > index && lengths[index].length > index2) {
            return lengths[index][index2];
        }
        int qty = index2 < localIndexes[index].length - 1 ?
                offsets[index][index2 + 1] - offsets[index][index2] :
                currentQtyQty - offsets[index][index2];
        // limited by the number of values the parent has from this index on
        qty = Math.min(parentQty - localIndexes[index][index2], qty);
        return qty;
    }

    VertexDataContainer<InputT, OutputT> copy();

    void run();

    VertexOutput<OutputT> score(VertexInput<InputT> input, CheckVertex.BaseParam init);

    VertexInput<InputT> getInput();

    void setInput(VertexInput<InputT> input);

    VertexOutput<OutputT> getOutput();

    String getVertexName();

    String[] getDependencies();

    boolean isDP();

    boolean isBlender();

    boolean isSingleNodeModel();


    static <InputT, OutputT> VertexDataContainer createVertexDataContainer(TaskFactory.BaseTask baseTask,
                                      Constants.Model model,
                                      Constants.Action action,
                                      ConfigReader.ConfigVertex configVertexConfig,
                                      ConfigReader.ConfigColumnIndexes columnIndexes,
                                      List<String> labels,
                                      TaskFactory.ResourcePathStrategy resourcePathStrategy,
                                      boolean canBeBlender,
                                      ConfigReader.ConfigBluePrint configBluePrint) throws IOException {

        // A null blueprint is treated as single-row.
        if ((configBluePrint != null) && (configBluePrint.isTS)) {
            return new TSDataContainer<InputT, OutputT>(baseTask,
                    model,
                    action,
                    configVertexConfig,
                    columnIndexes,
                    configBluePrint,
                    labels,
                    resourcePathStrategy,
                    canBeBlender);
        } else {
            return new SRDataContainer<InputT, OutputT>(baseTask,
                    model,
                    action,
                    configVertexConfig,
                    columnIndexes,
                    labels,
                    resourcePathStrategy,
                    canBeBlender);
        }
    }

    /**
     * Variant driven by check parameters and an explicit time-series flag; it passes no resource
     * path strategy or column configuration.
     */
    static <InputT, OutputT> VertexDataContainer createVertexDataContainer(TaskFactory.BaseTask baseTask,
                                                                           Constants.Model model,
                                                                           Constants.Action action,
                                                                           CheckVertex.BaseParam in,
                                                                           CheckVertex.BaseParam out,
                                                                           String[] labels, boolean isTS) {

        if (isTS) {
            return new TSDataContainer<>(baseTask, model, action, in, out, labels);
        } else {
            return new SRDataContainer<>(baseTask, model, action, in, out, labels);
        }
    }
}

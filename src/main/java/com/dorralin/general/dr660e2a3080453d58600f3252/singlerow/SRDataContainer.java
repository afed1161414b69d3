/*
 * Holds the input and output buffers of one vertex in a single-row scoring graph and runs that
 * vertex's task on them. copyFrom fills the input from the parent vertices' outputs, using
 * per-parent segment tables of start offsets and quantities. run then optionally log-transforms
 * the input doubles, executes the task according to the action, passes offset, exposure, boost
 * predictions and forecast distance through to the output, applies any output transform and clears
 * the input. So copyFrom must come before each run, and copy gives an independent input and output
 * for use elsewhere. score runs the same task on a caller-supplied input without touching this
 * vertex's own buffers.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.singlerow;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants.Action;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants.Model;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing.DataPreprocessor;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader.ConfigColumnIndexes;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader.ConfigInput;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader.ConfigVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.TaskFactory.BaseTask;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexDataContainer;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexInput;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SRDataContainer<OutputT> implements VertexDataContainer<Row, OutputT> {
    /**
     * Buffer the task reads: copyFrom writes into it, and every constructor hands this same object
     * to the factory that builds vertexInput.
     */
    private final BaseDataStructure input;
    private final BaseDataStructure output;
    /**
     * Not final because setInput can replace the wrapper; run, copyFrom and copy still read the
     * input field, not this wrapper.
     */
    private VertexInput<Row> vertexInput;
    private final VertexOutput<OutputT> vertexOutput;
    private final BaseTask baseTask;
    private final Model model;
    private final List<String> labels;
    private final ParameterLoader parameterLoader;
    private final Action action;
    private final boolean isDP;
    private final boolean isSingleNodeModel;
    private final boolean isAnonymousTransform;
    private final boolean isBlender;
    private final String[] dependencies;
    /**
     * Row i belongs to the i-th entry of the parents array given to copyFrom, and column j is one
     * copy segment. This table holds the segment's start in the parent's output doubles; the next
     * two give its start in this input and the quantity table passed to getQty.
     */
    private final int[][] srcStartDouble;
    private final int[][] destStartDouble;
    private final int[][] qtyDouble;
    /**
     * String-column version of the segment tables, indexed the same way as the double tables.
     */
    private final int[][] srcStartString;
    private final int[][] destStartString;
    private final int[][] qtyString;
    /**
     * Per-parent flag saying whether that parent's predictions_to_boost is added to this input. An
     * empty array turns the summing off for every parent.
     */
    private final Boolean[] addPredictionToBoost;
    private final ConfigColumnIndexes columnIndexes;
    private final String inputTransformType;
    private final String outputTransformType;

    /**
     * Builds the containers from vertex configuration, choosing how the input container is created
     * from the kind of task implementation.
     */
    public SRDataContainer(BaseTask baseTask, Model model, Action action, ConfigVertex configVertexConfig,
                           ConfigColumnIndexes columnIndexes, List<String> labels, ParameterLoader parameterLoader,
                           boolean canBeBlender) throws IOException {
        ConfigInput configInput = configVertexConfig.configInput;
        this.input = VertexDataContainer.buildDataStructure(configInput.isSparse, configInput.isSinglePrecision, configInput.numDouble, configInput.numString);
        this.inputTransformType = configInput.inputTransformType;
        this.output = VertexDataContainer.buildDataStructure(configVertexConfig.configOutput.isSparse,
                configVertexConfig.configOutput.isSinglePrecision, configVertexConfig.configOutput.numDouble, configVertexConfig.configOutput.numString);
        this.outputTransformType = configVertexConfig.configOutput.outputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = VertexDataContainer.isBlender(baseTask, canBeBlender, this.action);
        this.model = model;
        this.parameterLoader = parameterLoader;
        this.columnIndexes = columnIndexes;
        // Rating-table implementations are handed to the input factory. DP, blender and
        // single-node-model tasks instead get the "codegen_input_predictors" stream from the "BP"
        // parameter group.
        if (this.baseTask.getImplementation() instanceof IRatingTable) {
            this.vertexInput = buildInputContainer(input, this.model, columnIndexes,
                    (IRatingTable) this.baseTask.getImplementation());
        } else if (isDP || isBlender || isSingleNodeModel) { // load the original input predictors
            InputStream disParams = parameterLoader.getInputStream("BP", "codegen_input_predictors");
            this.vertexInput = buildInputContainer(input, this.model, new DRDataInputStream(disParams), columnIndexes);
        } else {
            this.vertexInput = buildInputContainer(input, this.model, columnIndexes);
        }
        this.vertexOutput = buildOutputContainer(output, this.model, labels);
        this.labels = labels;
        // The parent order here should match the order of the rows in the segment tables, because
        // copyFrom indexes those tables by parent position.
        this.dependencies = configVertexConfig.parents.toArray(new String[0]);
        this.srcStartDouble = configInput.srcStartDouble;
        this.destStartDouble = configInput.destStartDouble;
        this.qtyDouble = configInput.qtyDouble;
        this.srcStartString = configInput.srcStartString;
        this.destStartString = configInput.destStartString;
        this.qtyString = configInput.qtyString;
        // A null list becomes an empty array, so the length check in copyFrom skips boost summing
        // instead of failing.
        if (configInput.addPredictionToBoost != null) {
            this.addPredictionToBoost = configInput.addPredictionToBoost.toArray(new Boolean[0]);
        } else {
            this.addPredictionToBoost = new Boolean[0];
        }
    }

    /**
     * Builds a standalone vertex from CheckVertex parameters. It has no dependencies, no column
     * indexes, no parameter loader, and blending is turned off.
     */
    public SRDataContainer(BaseTask baseTask, Model model, Action action, CheckVertex.BaseParam in, CheckVertex.BaseParam out, String[] labels) {
        this.input = buildDataStructure(in);
        this.inputTransformType = in.inputTransformType;
        this.output = buildDataStructure(out);
        this.outputTransformType = out.inputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;
        this.model = model;
        this.columnIndexes = null;
        this.labels = Arrays.asList(labels);
        this.vertexInput = buildInputContainer(input, this.model, null);
        this.vertexOutput = buildOutputContainer(output, this.model, this.labels);
        this.parameterLoader = null;
        this.dependencies = new String[0];
        // Each segment table gets one row with a single zero entry, which is enough for copyFrom
        // to index parent 0 without a null row.
        this.srcStartDouble = new int[][]{{0}};
        this.destStartDouble = new int[][]{{0}};
        this.qtyDouble = new int[][]{{0}};
        this.srcStartString = new int[][]{{0}};
        this.destStartString = new int[][]{{0}};
        this.qtyString = new int[][]{{0}};
        this.addPredictionToBoost = new Boolean[0];
    }

    /**
     * Copy constructor. The input is copied into a fresh BaseDataStructure, and a new
     * SRVertexInput is built around it using the source's wrapper. The output is the structure
     * inside the copied vertexOutput, so output and vertexOutput stay the same object. Labels,
     * config and segment tables are shared by reference; this class only reads them.
     */
    private SRDataContainer(SRDataContainer<OutputT> from) {
        this.input = new BaseDataStructure();
        this.input.copy(from.input);
        this.inputTransformType = from.inputTransformType;
        this.outputTransformType = from.outputTransformType;
        this.baseTask = from.baseTask;
        this.isDP = from.isDP;
        this.isSingleNodeModel = from.isSingleNodeModel;
        this.isAnonymousTransform = from.isAnonymousTransform;
        this.action = from.action;
        this.isBlender = from.isBlender;
        this.model = from.model;
        this.columnIndexes = from.columnIndexes;
        this.vertexInput = new SRVertexInput(input, (SRVertexInput)from.vertexInput);
        this.vertexOutput = from.vertexOutput.copy();
        // Taking the structure from the copied wrapper is what keeps run's writes to output
        // visible through getOutput on the copy.
        this.output = ((SRVertexOutput)vertexOutput).getDataStructure();
        this.labels = from.labels;
        this.parameterLoader = from.parameterLoader;
        this.dependencies = from.dependencies;
        this.srcStartDouble = from.srcStartDouble;
        this.destStartDouble = from.destStartDouble;
        this.qtyDouble = from.qtyDouble;
        this.srcStartString = from.srcStartString;
        this.destStartString = from.destStartString;
        this.qtyString = from.qtyString;
        this.addPredictionToBoost = from.addPredictionToBoost;
    }

    @Override
    public boolean isDP() {
        return isDP;
    }

    @Override
    public boolean isBlender() {
        return isBlender;
    }

    @Override
    public boolean isSingleNodeModel() {
        return isSingleNodeModel;
    }

    /**
     * Builds a vertex around structures the caller already made. Both transform types are "None",
     * which does not start with "log", so run and score apply no log transforms.
     */
    public SRDataContainer(BaseTask baseTask, Model model, Action action, BaseDataStructure input, BaseDataStructure output, List<String> labels,
                           ConfigColumnIndexes columnIndexes) {
        this.input = input;
        this.inputTransformType = "None";
        this.output = output;
        this.outputTransformType = "None";
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;
        this.model = model;
        this.labels = labels;
        this.columnIndexes = columnIndexes;
        this.vertexInput = buildInputContainer(this.input, this.model, columnIndexes);
        this.vertexOutput = buildOutputContainer(this.output, this.model, labels);
        this.parameterLoader = null;
        this.dependencies = new String[0];
        this.srcStartDouble = new int[][]{{0}};
        this.destStartDouble = new int[][]{{0}};
        this.qtyDouble = new int[][]{{0}};
        this.srcStartString = new int[][]{{0}};
        this.destStartString = new int[][]{{0}};
        this.qtyString = new int[][]{{0}};
        this.addPredictionToBoost = new Boolean[0];
    }

    /**
     * Only the regression, classification, binary-classification and generic models are accepted;
     * any other model throws a RuntimeException. The cast to VertexInput<InputT> is unchecked.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure, Model model, ConfigColumnIndexes columnIndexes) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                return (VertexInput<InputT>) VertexInput.createSRVertexInput(baseDataStructure, columnIndexes);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Same model check as the overload above, but passes the rating table on to the input factory.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure, Model model,
                                                                   ConfigColumnIndexes columnIndexes, IRatingTable baseTask) throws IOException {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                return (VertexInput<InputT>) VertexInput.createSRVertexInput(baseDataStructure, columnIndexes, baseTask);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Same model check again, but passes the stream of original input predictors to the factory.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure, Model model, DRDataInputStream disParam, ConfigColumnIndexes columnIndexes) throws IOException {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                return (VertexInput<InputT>) VertexInput.createSRVertexInput(baseDataStructure, disParam, columnIndexes);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }


    /**
     * Regression outputs are built without labels; the classification and generic models get the
     * label list. Any other model throws.
     */
    private static <InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(BaseDataStructure baseDataStructure,
                                                                                Model model, List<String> labels) {
        switch (model) {
            case REGRESSION:
                return (VertexOutput<OutputT>) VertexOutput.createSRVertexOutput(baseDataStructure);
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                return (VertexOutput<OutputT>) VertexOutput.createSRVertexOutput(baseDataStructure, labels);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Turns the sparsity, precision and column counts from CheckVertex parameters into a new data
     * structure.
     */
    public static BaseDataStructure buildDataStructure(CheckVertex.BaseParam baseParam) {
        return VertexDataContainer.buildDataStructure(
                baseParam.isSparse, baseParam.isSinglePrecision, baseParam.numDouble, baseParam.numString);
    }

    @Override
    public String getVertexName() {
        return baseTask.getTaskName();
    }

    @Override
    public String[] getDependencies() {
        return dependencies;
    }

    /**
     * Parents are matched to the segment tables by array position, and each one is cast to
     * SRDataContainer. Any failure, including a failed cast or an offset out of range, is rethrown
     * with the task name attached.
     */
    @Override
    public void copyFrom(VertexDataContainer[] parents) {
        for (int i = 0; i < parents.length; i++) {
            try {
                SRDataContainer parent = (SRDataContainer) parents[i];
                // Doubles are copied only when the parent output and this input both have columns
                // and the table row for this parent exists. Each segment j passes its two start
                // offsets, the quantity from getQty and both precision flags to vec_copy.
                if (parent.output.d.size() > 0 && input.d.size() > 0 && srcStartDouble[i] != null) {
                    for (int j = 0; j < srcStartDouble[i].length; j++) {
                        int qty = VertexDataContainer.getQty(i, j, parent.output.d.numCols(), input.d.size(), srcStartDouble, destStartDouble, qtyDouble);
                        VertexHelper.vec_copy(parent.output.d, srcStartDouble[i][j], input.d, destStartDouble[i][j], qty,
                                parent.output.uses_single_precision, input.uses_single_precision);
                    }

                    // pass exposure, offset, forecast_distance to the child node.
                    if (parent.output.exposure != 1) {
                        input.exposure = parent.output.exposure;
                    }
                    if (parent.output.offset != 0) {
                        input.offset = parent.output.offset;
                    }
                    if (parent.output.forecast_distance != 0) {
                        input.forecast_distance = parent.output.forecast_distance;
                    }
                }
                // The string branch checks that the destination row exists but loops over the
                // source row, copying each segment with System.arraycopy.
                if (parent.output.s.length > 0 && input.s.length > 0 && destStartString[i] != null) {
                    for (int j = 0; j < srcStartString[i].length; j++) {
                        int qty = VertexDataContainer.getQty(i, j, parent.output.s.length, input.s.length, srcStartString, destStartString, qtyString);
                        System.arraycopy(parent.output.s, srcStartString[i][j], input.s, destStartString[i][j], qty);
                    }
                }
                // Boost predictions from flagged parents add up. For example, parents carrying 0.5
                // and 0.25 leave 0.75 added to the input.
                if (addPredictionToBoost.length > 0 && addPredictionToBoost[i]) {
                    // When either side is single precision, the parent's value is rounded through
                    // float before being added, so 0.1 is added as 0.10000000149011612.
                    if (!input.uses_single_precision && !parent.output.uses_single_precision) {
                        input.predictions_to_boost += parent.output.predictions_to_boost;
                    } else {
                        // parent.output.predictions_to_boost will correspond to not necessary accurate floats, for comparison we should respect this.
                        input.predictions_to_boost += (float)parent.output.predictions_to_boost;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("An exception during copying for: " + baseTask.getTaskName(), e);
            }
        }
    }

    /**
     * Returns an independent container built by the copy constructor above.
     */
    @Override
    public VertexDataContainer<Row, OutputT> copy() {
        return new SRDataContainer<>(this);
    }

    @Override
    public void run() {
        // Clearing first stops results from the previous row from surviving when the task writes
        // only part of the output.
        output.clear();
        // The log transform changes input.d in place, one element at a time, through
        // transformInput.
        if (inputTransformType != null && inputTransformType.startsWith("log")) {
            for (int i = 0; i < input.d.size(); i++) {
                input.d.set(i, transformInput(inputTransformType, input.d.get(i)));
            }
        }
        execute(input, output);
        // Each of these is carried forward only while the output still holds the default value, so
        // a value the task set itself takes priority over the input's.
        if (input.offset != 0 && output.offset == 0) {
            output.offset = input.offset;
        }
        if (input.exposure != 1 && output.exposure == 1) {
            output.exposure = input.exposure;
        }
        if (input.predictions_to_boost != 0 && output.predictions_to_boost == 0) {
            output.predictions_to_boost = input.predictions_to_boost;
        }
        if (input.forecast_distance != 0 && output.forecast_distance == 0) {
            output.forecast_distance = input.forecast_distance;
        }
        applyOutputTransformation(output);
        // The input is cleared after every run, so copyFrom must refill it before the next run.
        input.clear();
    }

    /**
     * Scores a caller-supplied input, which must be an SRVertexInput, into a new output built from
     * out. No input log transform or metadata pass-through is applied, only the output transform,
     * and this vertex's own output is left unchanged.
     */
    @Override
    public VertexOutput<OutputT> score(VertexInput<Row> in, CheckVertex.BaseParam out) {
        BaseDataStructure output = buildDataStructure(out);
        execute(((SRVertexInput)in).dataStructure, output);
        applyOutputTransformation(output);
        return buildOutputContainer(output, model, labels);
    }

    /**
     * Transforms output.d in place when the output transform type starts with "log"; names that
     * transformOutput does not know leave values unchanged.
     */
    private void applyOutputTransformation(BaseDataStructure output) {
        if (outputTransformType != null && outputTransformType.startsWith("log")) {
            for (int i = 0; i < output.d.size(); i++) {
                output.d.set(i, transformOutput(outputTransformType, output.d.get(i)));
            }
        }
    }

    /**
     * Applies the log transform named by t to one input value, clamping first so the logarithm
     * stays finite. For "log1+x", -5 clamps to -0.999 and gives log(0.001), about -6.908. For
     * "logx", 0 clamps to 0.001, giving the same value. For "logitx", 1.2 clamps to 0.999 before
     * logit. A null or unknown type returns v unchanged.
     */
    static double transformInput(String t, double v){
        if (t == null) return v;
        switch (t) {
            case "log1+x":
                return (Math.log(Math.max(-0.999, v) + 1));
            case "logx":
                return Math.log(Math.max(0.001, v));
            case "logitx":
                return VertexHelper.logit(Math.min(Math.max(0.001, v), 0.999));
            default:
                return v;
        }
    }

    /**
     * Reverses the output transform. "logy" computes exp(v) - 1, so 0 gives 0 and log(3), about
     * 1.0986, gives 2. "logity" applies the logistic function. StrictMath gives bit-identical
     * results on every platform.
     */
    static Double transformOutput(String t, Double origin) {
        if (t == null) return origin;
        switch (t) {
            case "logy":
                return StrictMath.exp(origin) - 1;
            case "logity":
                return VertexHelper.logistic(origin);
            default:
                return origin;
        }
    }

    /**
     * Runs the task on the given buffers. IDLE returns at once and leaves output as it was,
     * cleared in run or freshly built in score. Anonymous-transform and DP tasks always run as a
     * Transformer, and any exception is rethrown with the input and output contents in the
     * message.
     */
    private void execute(BaseDataStructure input, BaseDataStructure output) {
        if (action == Action.IDLE) {
            return;
        }
        if (isAnonymousTransform) {
            try {
                perform((Transformer) baseTask.getImplementation(), input, output);
            } catch (Exception e) {
                throw new RuntimeException(getStringRepresentation(input, output), e);
            }
        } else if (isDP) {
            try {
                perform((Transformer) baseTask.getImplementation(), input, output);
            } catch (Exception e) {
                throw new RuntimeException(getStringRepresentation(input, output), e);
            }
        } else {
            try {
                // The implementation may replace the arrays on input. The original references are
                // put back afterwards so that later writes by copyFrom reach the same arrays.
                DoubleArray originalDoubles = input.d;
                String[] originalStrings = input.s;
                // TRANSFORM goes to the Transformer path when the implementation is a Transformer.
                // In every other case the implementation is cast to Modeler, and the action picks
                // the method.
                if (action == Action.TRANSFORM && baseTask.getImplementation() instanceof Transformer) {
                    perform((Transformer) baseTask.getImplementation(), input, output);
                } else {
                    perform((Modeler) baseTask.getImplementation(), input, output);
                }

                // In single-precision outputs every value is rounded through float, so 0.1 is
                // stored as 0.10000000149011612. Sparse arrays visit only the columns listed by
                // getColIndices, so columns without a stored value are skipped.
                if (output.uses_single_precision) {
                    if (output.d instanceof SparseDoubleArray){
                        SparseDoubleArray sparseMatrix = (SparseDoubleArray)output.d;
                        int[] nonZeroCols = sparseMatrix.getColIndices();
                        for (int i = 0; i < nonZeroCols.length; ++i) {
                            int col = nonZeroCols[i];
                            output.d.set(col, (float)sparseMatrix.get(col));
                        }
                    }else {
                        for (int i = 0; i < output.d.size(); ++i) {
                            output.d.set(i, (float) output.d.get(i));
                        }
                    }
                }

                // Task codes starting with MCPICK or SCTXT4 keep their NaNs; every other task has
                // NaNs in output.d replaced with 0.0.
                boolean isMcpick = baseTask.getTaskCode().startsWith("MCPICK");
                boolean isSctxt = baseTask.getTaskCode().startsWith("SCTXT4");
                if (output.d != null && !(isMcpick || isSctxt)) {
                    VertexHelper.nan_to_num(output.d, 0.0, output.uses_single_precision);  // Replace NaNs with zeros in model predictions
                }

                input.d = originalDoubles;
                input.s = originalStrings;
            } catch (Exception e) {
                throw new RuntimeException(getStringRepresentation(input, output), e);
            }
        }
    }

    /**
     * Builds the error message from the raw double arrays and the string arrays of both buffers.
     * Any double array that is not a SparseDoubleArray is cast to DenseDoubleArray.
     */
    private String getStringRepresentation(BaseDataStructure input, BaseDataStructure output) {
        double[] idata;
        double[] odata;
        if (input.d instanceof SparseDoubleArray){
            idata = ((SparseDoubleArray)input.d).getData();
        }else{
            idata = ((DenseDoubleArray)input.d).getData();
        }
        if (output.d instanceof SparseDoubleArray){
            odata = ((SparseDoubleArray)output.d).getData();
        }else{
            odata = ((DenseDoubleArray)output.d).getData();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\nInput doubles: ").append(Arrays.toString(idata)).append("\nInput strings: ").append(Arrays.toString(input.s))
          .append("\nOutput doubles: ").append(Arrays.toString(odata)).append("\nOutput strings: ").append(Arrays.toString(output.s));
        return sb.toString();
    }

    /**
     * Rethrows any exception from the preprocessor wrapped in a RuntimeException.
     */
    private void perform(DataPreprocessor dp, BaseDataStructure input, BaseDataStructure output) {
        try {
            dp.transform(input, output);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes checked exceptions through to execute, which adds the buffer contents to the message.
     */
    private void perform(Transformer transformer, BaseDataStructure input, BaseDataStructure output) throws Exception {
        transformer.transform(input, output);
    }

    /**
     * TRANSFORM, PREDICT and PREDICT_MARGIN map to the matching Modeler method, and any other
     * action throws. IDLE never arrives here because execute returns before dispatching.
     */
    private void perform(Modeler bm, BaseDataStructure input, BaseDataStructure output) throws Exception {
        switch (action) {
            case TRANSFORM:
                bm.transform(input, output);
                break;
            case PREDICT:
                bm.predict(input, output);
                break;
            case PREDICT_MARGIN:
                bm.predict_margin(input, output);
                break;
            default:
                throw new RuntimeException(String.format("Wrong method [%s] for task", action.getAction()));
        }
    }

    @Override
    public VertexInput<Row> getInput() {
        return vertexInput;
    }

    /**
     * Replacing the wrapper does not change the input field that copyFrom and run operate on.
     */
    @Override
    public void setInput(VertexInput<Row> input) {
        this.vertexInput = input;
    }

    @Override
    public VertexOutput<OutputT> getOutput() {
        return vertexOutput;
    }

}

/*
 * Wraps one time-series vertex of a scoring graph: it builds row containers for the vertex's input
 * and output, pulls parent outputs into its own input rows, runs the vertex's Transformer or
 * Modeler over them and exposes the results. copyFrom takes the parent containers, and index i in
 * that array selects row i of every per-parent plan (srcStart*, destStart*, qty*,
 * addPredictionToBoost). run or score then does the work. run applies an optional log-style input
 * transform, executes, maps predictions back through the output transform, and for a DP vertex
 * publishes its results to the shared ConfigBluePrint. Every non-DP vertex later copies offset,
 * exposure, target and time-series fields from that published output row by row. When the
 * mismatchTracker system property is set, run also checks each input row against its output row.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252.timeseries;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.debug.dr660e2a3080453d58600f3252.MismatchTracker;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.CheckVertex;
import com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader;
import com.dorralin.general.dr660e2a3080453d58600f3252.PredictionIntervalService;
import com.dorralin.general.dr660e2a3080453d58600f3252.TaskFactory;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexDataContainer;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexInput;
import com.dorralin.general.dr660e2a3080453d58600f3252.VertexOutput;
import com.dorralin.general.dr660e2a3080453d58600f3252.singlerow.SRDataContainer;
import com.dorralin.prediction.Row;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Vertex container whose input is List<Row> and whose output type is chosen by the caller. copy()
 * gives each instance its own input and output containers, while the templates, copy plans and
 * config objects are shared by reference.
 */
public class TSDataContainer<OutputT> implements VertexDataContainer<List<Row>, OutputT> {
    // model info keys
    static final String OFFSET = "Offset";
    static final String EXPOSURE = "Exposure";
    static final String TARGET = "Target-Name";
    static final String FDW = "Feature-Derivation-Window";
    /**
     * Of these keys only FW is looked up in this class: its presence in the model info decides
     * whether forecast_distance is carried over in transferSpecialFields.
     */
    static final String FW = "Forecast-Window";
    static final String DATE_FORMAT = "Date-Format";
    static final String TIME_STEP = "Time-Step";
    static final String DATE_INDEX_FIELD = "Date-Index-Field";
    /**
     * Row-shape templates (numeric d, string s, precision flag) for this vertex. copyFrom reads a
     * parent's output template to decide whether it has numeric or string columns to copy.
     */
    private final BaseDataStructure input;
    private final BaseDataStructure output;

    /**
     * Not final because setInput can swap in another container. copy() and copyFrom cast it to
     * TSVertexInput, so any replacement must be one.
     */
    private VertexInput<List<Row>> vertexInput;
    private final VertexOutput<OutputT> vertexOutput;
    private final TaskFactory.BaseTask baseTask;
    private final Constants.Model model;
    private final List<String> labels;
    private final ParameterLoader parameterLoader;
    private final Constants.Action action;
    private final boolean isDP;
    private final boolean isSingleNodeModel;
    private final boolean isAnonymousTransform;
    private final boolean isBlender;
    private final String[] dependencies;
    /**
     * Copy plans indexed [parent i][block j]: srcStart is the first column in the parent's output,
     * destStart the first column in this input, and the qty arrays go to
     * VertexDataContainer.getQty to get the block length. A null row for a parent means nothing of
     * that kind is copied from it.
     */
    private final int[][] srcStartDouble;
    private final int[][] destStartDouble;
    private final int[][] qtyDouble;
    private final int[][] srcStartString;
    private final int[][] destStartString;
    private final int[][] qtyString;
    /**
     * One flag per parent. When set, that parent's predictions_to_boost is added to each input
     * row. An empty array means no parent contributes.
     */
    private final Boolean[] addPredictionToBoost;
    private final ConfigReader.ValidationInputParams validationInputParams;
    private final ConfigReader.ConfigBluePrint configBluePrint;
    private final String inputTransformType;
    private final String outputTransformType;

    /**
     * Builds the input and output templates from the vertex config, then picks how to build the
     * input container. DP, blender and single-node vertices first try the predictor parameter
     * stream. If opening or reading it throws IOException, or the vertex is none of those kinds,
     * the container is built with the IRatingTable implementation when the task has one, otherwise
     * from column indexes alone.
     */
    public TSDataContainer(TaskFactory.BaseTask baseTask, Constants.Model model, Constants.Action action,
                           ConfigReader.ConfigVertex configVertexConfig,
                           ConfigReader.ConfigColumnIndexes columnIndexes,
                           ConfigReader.ConfigBluePrint configBluePrint, List<String> labels,
                           ParameterLoader parameterLoader,
                           boolean canBeBlender) {
        ConfigReader.ConfigInput configInput = configVertexConfig.configInput;
        this.input = VertexDataContainer.buildDataStructure(configInput.isSparse, configInput.isSinglePrecision,
                configInput.numDouble, configInput.numString);
        this.inputTransformType = configInput.inputTransformType;
        this.configBluePrint = configBluePrint;
        this.output = VertexDataContainer.buildDataStructure(configVertexConfig.configOutput.isSparse,
                configVertexConfig.configOutput.isSinglePrecision, configVertexConfig.configOutput.numDouble,
                configVertexConfig.configOutput.numString);
        this.outputTransformType = configVertexConfig.configOutput.outputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = VertexDataContainer.isBlender(baseTask, canBeBlender, this.action);
        this.model = model;
        this.parameterLoader = parameterLoader;

        validationInputParams = configBluePrint.getValidationInputParams();
        VertexInput<List<Row>> vertexInput = null;

        // Only these three vertex kinds read predictors from the loader. An IOException here
        // leaves vertexInput null, which selects the fallback below.
        if (this.isDP || this.isBlender || this.isSingleNodeModel) {
            try {
                InputStream disParams = parameterLoader.getInputStream("BP", "codegen_input_predictors");
                vertexInput = buildInputContainer(this.input, this.model, new DRDataInputStream(disParams), columnIndexes,
                        validationInputParams);
            } catch (IOException e) {
            }
        }

        if (vertexInput != null) {
            this.vertexInput = vertexInput;
        } else {
            // A task implementation that is an IRatingTable is handed to the input container; any
            // other implementation gets a container built from column indexes and validation
            // params only.
            if (this.baseTask.getImplementation() instanceof IRatingTable) {
                this.vertexInput = buildInputContainer(this.input, this.model, columnIndexes, validationInputParams,
                        (IRatingTable) this.baseTask.getImplementation());
            } else {
                this.vertexInput = buildInputContainer(this.input, this.model, columnIndexes, validationInputParams);
            }
        }

        // Built after the input. Labels matter only for GENERIC models, whose output container
        // carries the label names.
        this.vertexOutput = buildOutputContainer(this.output, this.model, labels,
                validationInputParams, configBluePrint.getPredictionIntervalService());

        this.labels = labels;
        // Parent vertex names from config. The per-parent copy plans below are read by parent
        // position i in copyFrom.
        this.dependencies = configVertexConfig.parents.toArray(new String[0]);
        this.srcStartDouble = configInput.srcStartDouble;
        this.destStartDouble = configInput.destStartDouble;
        this.qtyDouble = configInput.qtyDouble;
        this.srcStartString = configInput.srcStartString;
        this.destStartString = configInput.destStartString;
        this.qtyString = configInput.qtyString;
        // A missing list becomes an empty array, which copyFrom reads as "no parent adds to the
        // boost".
        if (configInput.addPredictionToBoost != null) {
            this.addPredictionToBoost = configInput.addPredictionToBoost.toArray(new Boolean[0]);
        } else {
            this.addPredictionToBoost = new Boolean[0];
        }
    }

    /**
     * Backs copy(). The input and output containers come from their own copy() methods; everything
     * else, including the plan arrays, is shared with the source. The cast needs the source's
     * input to be a TSVertexInput.
     */
    private TSDataContainer(TSDataContainer<OutputT> from) {
        this.input = from.input;
        this.output = from.output;
        this.inputTransformType = from.inputTransformType;
        this.outputTransformType = from.outputTransformType;
        this.vertexInput = (((TSVertexInput<List<Row>>) from.vertexInput).copy());
        this.vertexOutput = from.vertexOutput.copy();
        this.configBluePrint = from.configBluePrint;
        this.baseTask = from.baseTask;
        this.isDP = from.isDP;
        this.isSingleNodeModel = from.isSingleNodeModel;
        this.isAnonymousTransform = from.isAnonymousTransform;
        this.action = from.action;
        this.isBlender = from.isBlender;
        this.model = from.model;
        this.parameterLoader = from.parameterLoader;
        this.validationInputParams = from.validationInputParams;
        this.labels = from.labels;
        this.dependencies = from.dependencies;
        this.srcStartDouble = from.srcStartDouble;
        this.destStartDouble = from.destStartDouble;
        this.qtyDouble = from.qtyDouble;
        this.srcStartString = from.srcStartString;
        this.destStartString = from.destStartString;
        this.qtyString = from.qtyString;
        this.addPredictionToBoost = from.addPredictionToBoost;
    }

    /**
     * Stand-alone setup from CheckVertex parameters: there are no parents and no parameter loader,
     * and the vertex is never a blender. Each copy plan is a single block of zeros, and validation
     * params are freshly built defaults. configBluePrint stays null here. score does not read it,
     * while copyFrom and run do.
     */
    public TSDataContainer(TaskFactory.BaseTask baseTask, Constants.Model model, Constants.Action action,
                           CheckVertex.BaseParam in, CheckVertex.BaseParam out, String[] labels) {
        this.input = SRDataContainer.buildDataStructure(in);
        this.inputTransformType = in.inputTransformType;
        this.output = SRDataContainer.buildDataStructure(out);
        // The output transform is taken from the out parameter's inputTransformType field.
        this.outputTransformType = out.inputTransformType;
        this.baseTask = baseTask;
        this.isDP = VertexDataContainer.isDP(baseTask);
        this.isSingleNodeModel = VertexDataContainer.isSingleNodeModel(baseTask);
        this.isAnonymousTransform = VertexDataContainer.isAnonymousTransform(baseTask);
        this.action = action;
        this.isBlender = false;
        this.model = model;
        this.validationInputParams = new ConfigReader.ValidationInputParams();
        this.labels = Arrays.asList(labels);
        this.vertexInput = buildInputContainer(this.input, this.model, new ConfigReader.ConfigColumnIndexes(),
                validationInputParams);
        this.vertexOutput = buildOutputContainer(this.output, this.model, this.labels, validationInputParams, null);
        this.parameterLoader = null;
        this.configBluePrint = null;
        this.dependencies = new String[0];
        this.srcStartDouble = new int[][]{{0}};
        this.destStartDouble = new int[][]{{0}};
        this.qtyDouble = new int[][]{{0}};
        this.srcStartString = new int[][]{{0}};
        this.destStartString = new int[][]{{0}};
        this.qtyString = new int[][]{{0}};
        this.addPredictionToBoost = new Boolean[0];
    }

    @Override
    public void copyFrom(VertexDataContainer[] parents) {
        // A DP vertex takes nothing from parents, not even the special fields, since its own
        // results become the DP output other vertices read.
        if (this.isDP) return;

        for (int i = 0; i < parents.length; ++i) {
            // Every parent must be a TSDataContainer whose output is a TSVertexOutput, or these
            // casts throw ClassCastException.
            TSDataContainer<?> parent = (TSDataContainer<?>) parents[i];

            // Each zipInputs call below pairs this vertex's input rows with the parent's result
            // rows by position and rewrites the input row in place.
            IEnumerable<BaseDataStructure> parentOutput = ((TSVertexOutput<?>) parent.vertexOutput).getResults();

            TSVertexInput<List<Row>> vertexInput = (TSVertexInput<List<Row>>) this.vertexInput;

            // Numeric columns are copied only when the parent actually produces numeric output and
            // this vertex takes some (a null srcStartDouble row takes none); each j is one
            // contiguous block, with its length from getQty checked against the parent column
            // count and this input's size.
            if (parent.output.d.size() > 0 && this.srcStartDouble[i] != null) {
                for (int j = 0; j < this.srcStartDouble[i].length; ++j) {
                    final int qty = VertexDataContainer.getQty(
                            i,
                            j,
                            parent.output.d.numCols(),
                            input.d.size(),
                            this.srcStartDouble,
                            this.destStartDouble,
                            this.qtyDouble);

                    // Example: with srcStartDouble[i] = {2} and destStartDouble[i] = {0}, and
                    // getQty returning 3, parent columns 2, 3 and 4 land in input columns 0, 1 and
                    // 2. The values are captured as finals so the lambda can use them.
                    final int srcStart = this.srcStartDouble[i][j];
                    final int destStart = this.destStartDouble[i][j];

                    vertexInput.zipInputs(
                            parentOutput,
                            (row, other) -> {
                                // Both precision flags are passed so the copy knows how each side
                                // stores its numbers.
                                VertexHelper.vec_copy(other.d,
                                        srcStart,
                                        row.d,
                                        destStart,
                                        qty,
                                        other.uses_single_precision,
                                        row.uses_single_precision);
                                return row;
                            }
                    );
                }
            }

            // Summed rather than assigned, so boosts from several flagged parents accumulate in
            // the same row. When the array is non-empty it needs an entry for every parent index.
            if (this.addPredictionToBoost.length > 0 && this.addPredictionToBoost[i]) {
                vertexInput.zipInputs(
                        parentOutput,
                        (row, other) -> {
                            row.predictions_to_boost += other.predictions_to_boost;
                            return row;
                        }
                );
            }

            // String columns are copied only when both the parent output and this input have some
            // and the plan row for this parent is not null. The loop length comes from
            // srcStartString[i].
            if (parent.output.s.length > 0 && this.input.s.length > 0 && this.destStartString[i] != null) {
                for (int j = 0; j < this.srcStartString[i].length; ++j) {
                    final int qty = VertexDataContainer.getQty(
                            i,
                            j,
                            parent.output.s.length,
                            this.input.s.length,
                            this.srcStartString,
                            this.destStartString,
                            this.qtyString);

                    final int srcPos = this.srcStartString[i][j];
                    final int destPos = this.destStartString[i][j];

                    vertexInput.zipInputs(
                            parentOutput,
                            (row, other) -> {
                                // Copies string references slot by slot. getQty sizes the block
                                // against both array lengths before it reaches here.
                                System.arraycopy(other.s, srcPos, row.s, destPos, qty);
                                return row;
                            }
                    );
                }
            }

            // handle special fields - offset, exposure, and target
            vertexInput.zipInputs(
                    configBluePrint.getDpOutput(),
                    (row, other) -> {
                        // Pairs input rows with the DP vertex's published output rather than with
                        // this parent's, so it runs once per parent and writes the same values
                        // each time. A DP vertex must have run before this copyFrom for the fields
                        // to be there.
                        transferSpecialFields(other, row);

                        return row;
                    }
            );
        }
    }

    /**
     * Carries the per-row fields that travel with time-series data. Offset, exposure and target
     * are copied only when the validation params report them, and forecast_distance only when the
     * model info has the FW key.
     */
    private void transferSpecialFields(BaseDataStructure from, BaseDataStructure to) {
        if (this.validationInputParams.haveOffset()) {
            to.offset = from.offset;
        }

        if (this.validationInputParams.haveExposure()) {
            to.exposure = from.exposure;
        }

        if (this.validationInputParams.haveTarget()) {
            to.target = from.target;
        }

        if (this.validationInputParams.getModelInfo().containsKey(FW)) {
            to.forecast_distance = from.forecast_distance;
        }

        // These time-series fields are copied unconditionally, whatever the validation params
        // hold.
        to.history = from.history;
        to.timestamp = from.timestamp;
        to.seriesId = from.seriesId;
        to.naive_prediction = from.naive_prediction;
        to.scale = from.scale;
    }

    @Override
    public VertexDataContainer<List<Row>, OutputT> copy() {
        // Gives a separate container for each use, built by the private copy constructor.
        return new TSDataContainer<>(this);
    }

    @Override
    public void run() {
        // Only types starting with "log" reach transformInput, and that method acts only on its
        // three exact names; any other type leaves the input unchanged.
        if (this.inputTransformType != null && this.inputTransformType.startsWith("log")) {
            transformInput(this.inputTransformType);
        }

        // Fills vertexOutput from the current vertexInput through the task implementation.
        execute(this.vertexInput);

        // Runs after execute, so it maps the raw predictions, for instance undoing a log1+x input
        // transform with "logy".
        if (this.outputTransformType != null && this.outputTransformType.startsWith("log")) {
            transformOutput(this.outputTransformType);
        }

        // Publishing here is what copyFrom and the tracker on non-DP vertices later read through
        // getDpOutput.
        if (isDP) {
            this.configBluePrint.setDpOutput(((TSVertexOutput<List<Row>>) this.vertexOutput).getResults());
        }

        // The tracker runs only when the system property names a path. Both data lists must be
        // ArrayLists for the casts below.
        String trackerPath = System.getProperty("mismatchTracker");
        if (trackerPath != null) {
            MismatchTracker tracker = new MismatchTracker(trackerPath, true);

            // if we have a mismatch tracker
            IEnumerable<BaseDataStructure> inputs = Enumerable.from((ArrayList<BaseDataStructure>) vertexInput.getInputData());
            IEnumerable<BaseDataStructure> outputs = Enumerable.from((ArrayList<BaseDataStructure>) vertexOutput.getOutputData());

            // need to zip in the outputs and copy over the special fields
            outputs = outputs.zip(this.configBluePrint.getDpOutput(), (l, r) -> Tuple.create(l, r)).map(tup -> {
                transferSpecialFields(tup.getSecondItem(), tup.getFirstItem());
                return tup.getFirstItem();
            });

            // Each input row is checked against the output row at the same position under this
            // vertex's task name.
            inputs.zip(outputs, (l, r) -> Tuple.create(l, r)).forEach(tup -> {
                String vertexName = this.baseTask.getTaskName();

                tracker.isMatching(vertexName, tup.getFirstItem(), tup.getSecondItem());
            });
        }
    }

    /**
     * Replaces each input row with a copy whose numeric columns are transformed; the other fields
     * come from result.copy(row). Types other than the three cases fall through the switch and
     * leave the input as it is. Values are clamped first so the logarithm stays finite.
     */
    void transformInput(String transformType) {
        if (transformType == null) return;
        switch (transformType) {
            case "log1+x":
                ((TSVertexInput<List<Row>>) this.vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);

                    // Always a dense array sized to the row, so a sparse row's numeric part comes
                    // out dense.
                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());

                    for (int i = 0; i < row.d.size(); ++i) {
                        // Clamping at -0.999 keeps the log argument at least 0.001. For example,
                        // -5 becomes log(0.001) ≈ -6.91, 0 becomes 0, and 1 becomes log(2) ≈
                        // 0.693.
                        converted_in_d.set(i, Math.log(Math.max(-0.999, row.d.get(i)) + 1));
                    }

                    result.d = converted_in_d;

                    return result;
                });

                break;
            case "logx":
                ((TSVertexInput<List<Row>>) this.vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);

                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());

                    for (int i = 0; i < row.d.size(); ++i) {
                        // Values below 0.001, including zero and negatives, are raised to 0.001
                        // first, giving about -6.91; 1 maps to 0.
                        converted_in_d.set(i, Math.log(Math.max(0.001, row.d.get(i))));
                    }

                    result.d = converted_in_d;

                    return result;
                });

                break;
            case "logitx":
                ((TSVertexInput<List<Row>>) this.vertexInput).mapInputs(row -> {
                    BaseDataStructure result = new BaseDataStructure();
                    result.copy(row);

                    DoubleArray converted_in_d = new DenseDoubleArray(row.d.size());

                    for (int i = 0; i < row.d.size(); ++i) {
                        // Each value is clamped into [0.001, 0.999] before VertexHelper.logit, so
                        // 1.5 is treated as 0.999 and -2 as 0.001.
                        converted_in_d.set(i, VertexHelper.logit(
                                Math.min(
                                        Math.max(0.001, row.d.get(i)),
                                        0.999)));
                    }

                    result.d = converted_in_d;

                    return result;
                });
                break;
        }
    }

    /**
     * Changes only the first numeric column of each result row, in place. "logy" maps y to exp(y)
     * - 1: y = 0 gives 0, and y = log(2) ≈ 0.693 gives 1. "logity" passes y through
     * VertexHelper.logistic. Any other type leaves the results unchanged.
     */
    void transformOutput(String transformType) {
        if (transformType == null) return;
        switch (transformType) {
            case "logy":
                ((TSVertexOutput<List<Row>>) this.vertexOutput).mapResults((Function<BaseDataStructure, BaseDataStructure>) row -> {
                            row.d.set(0, Math.exp(row.d.get(0)) - 1);

                            return row;
                        }
                );
                break;
            case "logity":
                ((TSVertexOutput<List<Row>>) this.vertexOutput).mapResults((Function<BaseDataStructure, BaseDataStructure>) row -> {
                            row.d.set(0, VertexHelper.logistic(row.d.get(0)));

                            return row;
                        }
                );
        }
    }

    /**
     * Runs on the container passed in rather than the vertexInput field, which lets score process
     * an outside input. The float rounding and NaN clean-up apply only to non-DP vertices.
     */
    private void execute(VertexInput<List<Row>> in) {
        // A DP vertex always runs as a Transformer. Other vertices pick Transformer or Modeler from
        // the action and the implementation type; a failure in them is rethrown wrapped.
        if (isDP) {
            perform((Transformer) this.baseTask.getImplementation(), in);
        } else {
            try {
                if (this.action == Constants.Action.TRANSFORM && this.baseTask.getImplementation() instanceof Transformer) {
                    perform((Transformer) this.baseTask.getImplementation(), in);
                } else {
                    perform((Modeler) this.baseTask.getImplementation(), in);
                }

                // Rounds every value through float so results match single-precision storage. For
                // example, 0.1 becomes 0.10000000149011612.
                if (this.output.uses_single_precision) {
                    ((TSVertexOutput<List<Row>>) this.vertexOutput).mapResults((Function<BaseDataStructure, BaseDataStructure>) row -> {
                                row.d.replaceData(d -> (float) d);
                                return row;
                            }
                    );
                }

                // replace Infs and NaNs with zero
                ((TSVertexOutput<List<Row>>) this.vertexOutput).mapResults((Function<BaseDataStructure, BaseDataStructure>) row -> {
                    // Rows with no numeric array are passed through untouched.
                    if (row.d != null) {
                        VertexHelper.nan_to_num(row.d, 0.0, row.uses_single_precision);
                    }

                    return row;
                });
            } catch (Exception e) {
                // Checked and unchecked failures alike surface as a RuntimeException wrapping the
                // cause.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public VertexOutput<OutputT> score(VertexInput<List<Row>> in, CheckVertex.BaseParam out) {
        execute(in);

        if (this.outputTransformType != null && this.outputTransformType.startsWith("log")) {
            transformOutput(this.outputTransformType);
        }

        return buildOutputContainer(this.output, ((TSVertexOutput<List<Row>>) this.vertexOutput).getResults(),
                model, labels, validationInputParams);
    }

    @Override
    public VertexInput<List<Row>> getInput() {
        return vertexInput;
    }

    @Override
    public void setInput(VertexInput<List<Row>> input) {
        vertexInput = input;
    }

    @Override
    public VertexOutput<OutputT> getOutput() {
        return this.vertexOutput;
    }

    @Override
    public String getVertexName() {
        return this.baseTask.getTaskName();
    }

    @Override
    public String[] getDependencies() {
        return this.dependencies;
    }

    @Override
    public boolean isDP() {
        return this.isDP;
    }

    @Override
    public boolean isBlender() {
        return this.isBlender;
    }

    @Override
    public boolean isSingleNodeModel() {
        return this.isSingleNodeModel;
    }

    /**
     * Used for DP vertices and for TRANSFORM actions on Transformer implementations. Checked
     * exceptions from transformResults come back wrapped in a RuntimeException.
     */
    private void perform(Transformer transformer, VertexInput<List<Row>> in) {
        try {
            ((TSVertexOutput<List<Row>>) this.vertexOutput).transformResults(
                    transformer,
                    ((TSVertexInput<List<Row>>) in).getInputs());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The action picks transform, predict or predict-margin on the Modeler. Any other action
     * throws, and exceptions propagate to execute, which wraps them.
     */
    private void perform(Modeler modeler, VertexInput<List<Row>> in) throws Exception {
        switch (action) {
            case TRANSFORM:
                ((TSVertexOutput<List<Row>>) this.vertexOutput).transformResults(modeler, ((TSVertexInput<List<Row>>) in).getInputs());
                break;
            case PREDICT:
                ((TSVertexOutput<List<Row>>) this.vertexOutput).predictResults(modeler, ((TSVertexInput<List<Row>>) in).getInputs());
                break;
            case PREDICT_MARGIN:
                ((TSVertexOutput<List<Row>>) this.vertexOutput).predictMarginResults(modeler, ((TSVertexInput<List<Row>>) in).getInputs());
                break;
            default:
                throw new RuntimeException(String.format("Wrong method [%s] for task", action.getAction()));
        }
    }

    /**
     * The four supported model types all share the time-series input container; any other model
     * type is rejected. This overload uses column indexes and validation params only.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                    Constants.Model model,
                                                                    ConfigReader.ConfigColumnIndexes columnIndexes,
                                                                    ConfigReader.ValidationInputParams validationInputParams
    ) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, columnIndexes, validationInputParams);
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Same model check, but the container also receives the IRatingTable implementation; an
     * IOException from building it is rethrown unchecked.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                    Constants.Model model,
                                                                    ConfigReader.ConfigColumnIndexes columnIndexes,
                                                                    ConfigReader.ValidationInputParams validationInputParams,
                                                                    IRatingTable baseTask
    ) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                try {
                    return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, columnIndexes, validationInputParams, baseTask);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Builds the input from the predictor parameter stream. An IOException while reading is
     * rethrown unchecked, so it is not caught by the constructor's IOException handler.
     */
    private static <InputT> VertexInput<InputT> buildInputContainer(BaseDataStructure baseDataStructure,
                                                                    Constants.Model model,
                                                                    DRDataInputStream disParam,
                                                                    ConfigReader.ConfigColumnIndexes columnIndexes,
                                                                    ConfigReader.ValidationInputParams validationInputParams
    ) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
            case GENERIC:
                try {
                    return (VertexInput<InputT>) VertexInput.createTSVertexInput(baseDataStructure, disParam,
                            columnIndexes, validationInputParams);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Regression and classification types share the standard time-series output. GENERIC uses
     * TSVertexOutputGeneric with the label names. Both receive the prediction interval service,
     * which the CheckVertex constructor passes as null.
     */
    private static <InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(BaseDataStructure template,
                                                                                Constants.Model model,
                                                                                List<String> labels,
                                                                                ConfigReader.ValidationInputParams validationInputParams,
                                                                                PredictionIntervalService predictionIntvalService) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, validationInputParams, predictionIntvalService);
            case GENERIC:
                return (VertexOutput<OutputT>) new TSVertexOutputGeneric<OutputT>(template, validationInputParams,
                    predictionIntvalService, labels.toArray(new String[0]));
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }

    /**
     * Wraps already computed results without a prediction interval service; score uses it to hand
     * back its results in a fresh container.
     */
    private static <InputT, OutputT> VertexOutput<OutputT> buildOutputContainer(BaseDataStructure template,
                                                                                IEnumerable<BaseDataStructure> results,
                                                                                Constants.Model model,
                                                                                List<String> labels,
                                                                                ConfigReader.ValidationInputParams validationInputParams) {
        switch (model) {
            case REGRESSION:
            case CLASSIFICATION:
            case BINARY_CLASSIFICATION:
                return (VertexOutput<OutputT>) VertexOutput.createTSVertexOutput(template, results, validationInputParams);
            case GENERIC:
                return (VertexOutput<OutputT>) new TSVertexOutputGeneric<OutputT>(template, results, validationInputParams,
                        labels.toArray(new String[0]));
            default:
                throw new RuntimeException(String.format("The model [%s] does not supported", model.getType()));
        }
    }
}

/*
 * Fluent builder that assembles a BatchExecutor around exactly one kind of predictor, chosen by
 * which constructor was used. The setters only store values, starting from the defaults declared
 * here, and build resolves them. A missing MLOps proxy becomes a do-nothing proxy, a missing
 * logger becomes a logger for this class, and the predictor is wrapped in the matching adapter
 * behind a Supplier. A time-series predictor forces chunk size -1 for both the executor and its
 * adapter.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.IBatchExecutor;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxy;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxyBuilder;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchExecutorBuilder {

    /**
     * Defaults to one scoring thread per available processor, a count read once when the class is
     * loaded.
     */
    public static final int THREADS_COUNT_DEFAULT = Runtime.getRuntime().availableProcessors();
    public static final Set<String> PASSTHROUGH_COLUMNS_DEFAULT = new HashSet<>();
    public static final boolean PRESERVE_ORDERING_DEFAULT = true;
    public static final int CHUNK_SIZE_DEFAULT = 150;
    public static final int BUFFER_SIZE_DEFAULT = 1000;
    public static final String PRED_NAME_DEFAULT = "PREDICTION";
    /**
     * The value that the passthrough_columns option description tells users to pass to keep every
     * column.
     */
    public static final String PASSTHOUGH_COLUMNS_ALL = "All";
    /**
     * A pattern with six fractional-second digits and a literal Z suffix, used as dateFormat by
     * the time-series and generic adapters.
     */
    public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

    private IScorer scorer;
    private IRegressionPredictor regressionPredictor;
    private IClassificationPredictor classificationPredictor;
    private ITimeSeriesRegressionPredictor tsRegressionPredictor;
    private IGenericPredictor genericPredictor;

    private Set<String> passthroughColumns = PASSTHROUGH_COLUMNS_DEFAULT;
    private boolean preserveOutputOrdering = PRESERVE_ORDERING_DEFAULT;
    private Logger logger;
    private int chunkSize = CHUNK_SIZE_DEFAULT;
    private int threadsCount = THREADS_COUNT_DEFAULT;
    private int bufferSize = BUFFER_SIZE_DEFAULT;
    private String predName = PRED_NAME_DEFAULT;
    private TimeSeriesOptions tsOptions;
    private String dateFormat = DATE_FORMAT_DEFAULT;

    private ExplanationParams params;

    /**
     * Boxed so that it stays null when never set; build treats null and false alike.
     */
    private Boolean timeSeriesBatchProcessing;

    private MLOpsProxy mlopsProxy;

    /**
     * Package-private entry point that wraps an already built scorer; its supplier returns that
     * same instance to every worker.
     */
    BatchExecutorBuilder(IScorer scorer) {
        this();
        this.scorer = scorer;
    }

    public BatchExecutorBuilder(IRegressionPredictor predictor) {
        this();
        this.regressionPredictor = predictor;
    }

    public BatchExecutorBuilder(IClassificationPredictor predictor) {
        this();
        this.classificationPredictor = predictor;
    }

    public BatchExecutorBuilder(IGenericPredictor predictor) {
        this();
        this.genericPredictor = predictor;
    }

    public BatchExecutorBuilder(ITimeSeriesRegressionPredictor predictor) {
        this();
        this.tsRegressionPredictor = predictor;
    }

    private BatchExecutorBuilder() {
    }

    public BatchExecutorBuilder setMLOpsProxy(MLOpsProxy mlopsProxy) {
        this.mlopsProxy = mlopsProxy;
        return this;
    }

    public BatchExecutorBuilder passthroughColumns(Set<String> passthroughColumns) {
        this.passthroughColumns = passthroughColumns;
        return this;
    }

    public BatchExecutorBuilder preserveOrdering(boolean preserveOrdering) {
        this.preserveOutputOrdering = preserveOrdering;
        return this;
    }

    public BatchExecutorBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public BatchExecutorBuilder chunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public BatchExecutorBuilder threadsCount(int threadsCount) {
        this.threadsCount = threadsCount;
        return this;
    }

    public BatchExecutorBuilder bufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public BatchExecutorBuilder predName(String predName) {
        this.predName = predName;
        return this;
    }
    public BatchExecutorBuilder dateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public BatchExecutorBuilder tsOptions(TimeSeriesOptions options) {
        this.tsOptions = options;
        return this;
    }

    public BatchExecutorBuilder explanationsParams(ExplanationParams params) {
        this.params = params;
        return this;
    }

    /**
     * threadsCount, bufferSize and preserveOutputOrdering go to the executor as they were set.
     * Chunk size and the scorer come through the helpers below. Regression and classification
     * adapters are created during this call, so their settings must be set before build.
     */
    public IBatchExecutor build() {
        return new BatchExecutor(
                getMlopsProxy(),
                getLogger(),
                getScorerSupplier(),
                getChunkSize(),
                threadsCount,
                passthroughColumns,
                bufferSize,
                preserveOutputOrdering,
                // not set means disabled
                Boolean.TRUE.equals(timeSeriesBatchProcessing));
    }

    private MLOpsProxy getMlopsProxy() {
        if (mlopsProxy == null) {
            return new MLOpsProxyBuilder.DoNothingMLOpsProxy();
        }
        return mlopsProxy;
    }

    private Logger getLogger() {
        if (this.logger == null) {
            return LoggerFactory.getLogger(BatchExecutorBuilder.class);
        }

        return this.logger;
    }

    /**
     * A time-series predictor always yields -1 regardless of chunkSize. Every other case returns
     * the configured value, which is 150 by default.
     */
    private int getChunkSize() {
        if (tsRegressionPredictor != null) {
            return -1;
        }
        return chunkSize;
    }

    private Supplier<IScorer> getScorerSupplier() {
        // Fields are checked in a fixed order and the first non-null one wins. Each constructor
        // sets one field, so this picks the predictor that was passed in.
        if (scorer != null) {
            return () -> scorer;
        }

        // Regression and classification adapters are created once here, and the same instance is
        // returned to every scoring worker.
        if (regressionPredictor != null) {
            RegressionAdapter adapter = new RegressionAdapter(regressionPredictor, predName, getLogger(), chunkSize, passthroughColumns, params);
            return () -> adapter;
        }
        if (classificationPredictor != null) {
            MulticlassAdapter adapter = new MulticlassAdapter(classificationPredictor, getLogger(), chunkSize, passthroughColumns, params);
            return () -> adapter;
        }
        // Time-series and generic suppliers build a new adapter on each get, so every scoring
        // worker gets its own instance, and so does BatchExecutor's reader selection. These
        // adapters receive chunk size -1 only when the predictor is a time-series one.
        if (tsRegressionPredictor != null) {
            return () -> new TimeSeriesRegressionAdapter(tsRegressionPredictor, getLogger(), tsOptions, dateFormat, predName, getChunkSize(), passthroughColumns, params);
        }
        if (genericPredictor != null) {
            return () -> new GenericAdapter(genericPredictor, getLogger(), tsOptions, dateFormat, predName, getChunkSize(), passthroughColumns, params);
        }

        // Reached when the constructor argument was null, which leaves every predictor field
        // empty.
        throw new UnsupportedOperationException("Some predictors were initialized incorrectly");
    }

    public BatchExecutorBuilder timeSeriesBatchProcessing(Boolean timeSeriesBatchProcessing) {
        this.timeSeriesBatchProcessing = timeSeriesBatchProcessing;
        return this;
    }
}

/*
 * Collects the settings for a batch executor and turns them into a BatchExecutor in build(). Each
 * constructor fixes one scoring source: a ready-made IScorer, or a regression, classification or
 * time-series predictor. The other setters override the defaults and return the builder so calls
 * can be chained in any order before build(). build() replaces a missing proxy or logger with a
 * fallback, picks the chunk size, which is forced to -1 when a time-series predictor is set, and
 * wraps the chosen source in a Supplier of IScorer. Nothing is reset after build(), so the same
 * builder can build again with the same settings.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.IBatchExecutor;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.mlops.MLOpsProxy;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.mlops.MLOpsProxyBuilder;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.Predictors;
import com.dorralin.prediction.TimeSeriesOptions;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchExecutorBuilder {
    public static final int THREADS_COUNT_DEFAULT = Runtime.getRuntime().availableProcessors();
    /**
     * One empty set instance shared by every builder that never calls passthroughColumns.
     */
    public static final Set<String> PASSTHROUGH_COLUMNS_DEFAULT = new HashSet<>();
    public static final boolean PRESERVE_ORDERING_DEFAULT = true;
    public static final boolean FAIL_FAST_DEFAULT = false;
    public static final int CHUNK_SIZE_DEFAULT = 150;
    public static final long BUFFER_CLEARANCE_TIMEOUT_DEFAULT = 1000L;
    public static final int BUFFER_SIZE_DEFAULT = 1_000;
    public static final String PRED_NAME_DEFAULT = "PREDICTION";
    public static final String PASSTHOUGH_COLUMNS_ALL = "All";
    /**
     * Pattern with six fractional-second digits and a literal Z; in the shown code it is passed
     * only to the time-series adapter.
     */
    public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

    private IScorer scorer;
    private IRegressionPredictor regressionPredictor;
    private IClassificationPredictor classificationPredictor;
    private ITimeSeriesRegressionPredictor tsRegressionPredictor;

    private Set<String> passthroughColumns = PASSTHROUGH_COLUMNS_DEFAULT;
    private boolean preserveOutputOrdering = PRESERVE_ORDERING_DEFAULT;
    private Logger logger;
    private boolean failFast = FAIL_FAST_DEFAULT;
    private int chunkSize = CHUNK_SIZE_DEFAULT;
    private int threadsCount = THREADS_COUNT_DEFAULT;
    private long timeout = BUFFER_CLEARANCE_TIMEOUT_DEFAULT;
    private int bufferSize = BUFFER_SIZE_DEFAULT;
    private String predName = PRED_NAME_DEFAULT;
    private TimeSeriesOptions tsOptions;
    private String dateFormat = DATE_FORMAT_DEFAULT;

    private ExplanationParams params;
    private Boolean timeSeriesBatchProcessing;

    private MLOpsProxy mlopsProxy;


    /**
     * Package-private entry for a ready-made scorer; its supplier hands back this same instance on
     * every call.
     */
    BatchExecutorBuilder(final IScorer scorer) {
        this();
        this.scorer = scorer;
    }

    public BatchExecutorBuilder(final IRegressionPredictor predictor) {
        this();
        this.regressionPredictor = predictor;
    }

    public BatchExecutorBuilder(final IClassificationPredictor predictor) {
        this();
        this.classificationPredictor = predictor;
    }

    public BatchExecutorBuilder(final ITimeSeriesRegressionPredictor predictor) {
        this();
        this.tsRegressionPredictor = predictor;
    }

    /**
     * Private, so code outside the class must choose one of the scoring-source constructors above.
     */
    private BatchExecutorBuilder() {}

    /**
     * If this is never called, or is called with null, build() falls back to a proxy that does
     * nothing.
     */
    public BatchExecutorBuilder setMLOpsProxy(final MLOpsProxy mlopsProxy) {
        this.mlopsProxy = mlopsProxy;
        return this;
    }



    public BatchExecutorBuilder passthroughColumns(final Set<String> passthroughColumns) {
        this.passthroughColumns = passthroughColumns;
        return this;
    }

    public BatchExecutorBuilder preserveOrdering(final boolean preserveOrdering) {
        this.preserveOutputOrdering = preserveOrdering;
        return this;
    }

    /**
     * When left null, build() logs through this builder class's own logger.
     */
    public BatchExecutorBuilder logger(final Logger logger) {
        this.logger = logger;
        return this;
    }

    public BatchExecutorBuilder failFast(final boolean failFast) {
        this.failFast = failFast;
        return this;
    }

    /**
     * Used for regression and classification; with a time-series predictor build() passes -1
     * instead, whatever is set here.
     */
    public BatchExecutorBuilder chunkSize(final int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public BatchExecutorBuilder threadsCount(final int threadsCount) {
        this.threadsCount = threadsCount;
        return this;
    }

    public BatchExecutorBuilder bufferSize(final int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    /**
     * Milliseconds, handed unchanged to the executor as its buffer-clearance timeout.
     */
    public BatchExecutorBuilder timeout(final long milliseconds) {
        this.timeout = milliseconds;
        return this;
    }

    public BatchExecutorBuilder predName(final String predName) {
        this.predName = predName;
        return this;
    }

    public BatchExecutorBuilder dateFormat(final String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    public BatchExecutorBuilder tsOptions(final TimeSeriesOptions options) {
        this.tsOptions = options;
        return this;
    }

    public BatchExecutorBuilder explanationsParams(final ExplanationParams params) {
        this.params = params;
        return this;
    }

    /**
     * Each call creates a new executor and a new scorer supplier from the current settings, and a
     * null timeSeriesBatchProcessing reaches the executor as false.
     */
    public IBatchExecutor build() {
        return new BatchExecutor(
                getMlopsProxy(),
                getLogger(),
                getScorerSupplier(),
                getChunkSize(),
                threadsCount, passthroughColumns, failFast, timeout, bufferSize, preserveOutputOrdering,
                Boolean.TRUE.equals(timeSeriesBatchProcessing));
    }

    private MLOpsProxy getMlopsProxy() {
        if (mlopsProxy == null) {
            return new MLOpsProxyBuilder.DoNothingMLOpsProxy();
        }
        return mlopsProxy;
    }

    private Logger getLogger() {
        if (logger == null) {
            return LoggerFactory.getLogger(BatchExecutorBuilder.class);
        }
        return logger;
    }


    /**
     * The time-series check takes precedence, so a configured chunkSize has no effect once a
     * time-series predictor is set.
     */
    private int getChunkSize() {
        if (this.tsRegressionPredictor != null) {
            //time series prediction
            return -1;
        }
        return chunkSize;
    }

    /**
     * Sources are checked in a fixed order: scorer, then regression, classification and
     * time-series predictors. Each constructor sets only one of them, so normally exactly one
     * branch applies.
     */
    private Supplier<IScorer> getScorerSupplier() {

        if (scorer != null) {
            return () -> scorer;

        } else if (regressionPredictor != null) {
            // Built eagerly, so constructor errors appear at build() time, and every get() on the
            // supplier returns this one shared adapter.
            final RegressionAdapter adapter = new RegressionAdapter(regressionPredictor, predName,
                    getLogger(), chunkSize, passthroughColumns, failFast, params);
            return () -> adapter;

        } else if (classificationPredictor != null) {
            final MulticlassAdapter adapter = new MulticlassAdapter(classificationPredictor, getLogger(),
                    chunkSize, passthroughColumns, failFast, params);
            return () -> adapter;

        } else if (tsRegressionPredictor != null) {
            // Unlike the other branches, each get() runs the whole lambda: it looks up a predictor
            // by the configured predictor's model id, casts it to the time-series type and wraps
            // it in a new adapter.
            return () -> {
                //each time series scorer gets its own predictor instance
                final TimeSeriesRegressionAdapter adapter = new TimeSeriesRegressionAdapter(
                        (ITimeSeriesRegressionPredictor) Predictors.getPredictor(tsRegressionPredictor.getModelId()),
                        getLogger(),
                        tsOptions,
                        dateFormat,
                        predName,
                        getChunkSize(),
                        passthroughColumns,
                        failFast,
                        params);
                return adapter;
            };
        } else {
            // every public constructor sets one of the predictors, so this should not be reached
            throw new UnsupportedOperationException("Some predictors were initialized incorrectly");
        }
    }

    /**
     * A Boolean rather than a boolean, so "not set" stays null and is treated as false at build time.
     */
    public BatchExecutorBuilder timeSeriesBatchProcessing(final Boolean timeSeriesBatchProcessing) {
        this.timeSeriesBatchProcessing = timeSeriesBatchProcessing;
        return this;
    }
}

/*
 * Runs batch scoring as a pipeline on a fixed pool of workersNumber + 2 threads. One reader is
 * given the input iterator and the request queue. workersNumber scoring workers each get their own
 * call to the scorer supplier plus both queues. One writer is given the results queue and the
 * wrapped callback. Both queues hold at most bufferSize messages, and execute waits for every
 * submitted task before it always shuts the pool down.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.IBatchExecutor;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxy;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.slf4j.Logger;

class BatchExecutor implements IBatchExecutor {

    private final MLOpsProxy mlopsProxy;
    private final Logger logger;
    /**
     * Called once per scoring worker and once more when a time-series reader is chosen, so whether
     * workers share an adapter depends on the supplier the builder made.
     */
    private final Supplier<IScorer> scorerSupplier;
    private final int chunkSize;
    private final int workersNumber;
    private final int bufferSize;
    private final boolean asOrdered;

    private final boolean timeSeriesBatchProcessing;

    public BatchExecutor(
            MLOpsProxy mlopsProxy,
            Logger logger,
            Supplier<IScorer> scorerSupplier,
            int maxNumberToSplit,
            int maxNumberOfThreads,
            Set<String> passthroughColumns,
            int bufferSize,
            boolean asOrdered,
            boolean timeSeriesBatchProcessing) {
        this.mlopsProxy = mlopsProxy;
        this.logger = logger;
        this.scorerSupplier = scorerSupplier;
        this.chunkSize = maxNumberToSplit;
        this.workersNumber = maxNumberOfThreads;
        this.bufferSize = bufferSize;
        this.asOrdered = asOrdered;
        this.timeSeriesBatchProcessing = timeSeriesBatchProcessing;
    }

    @Override
    public void execute(
            Iterator<LinkedHashMap<String, ?>> inputs,
            ICallback callback) throws Exception {

        ICallback callbackToUse = wrapInitialCallback(callback);

        // The true flag makes both queues fair, so blocked producers and consumers are served in
        // arrival order.
        BlockingQueue<Message> resultsQueue = new ArrayBlockingQueue<>(bufferSize, true);
        BlockingQueue<Message> batch_requests = new ArrayBlockingQueue<>(bufferSize, true);

        // The two extra threads are for the writer and the reader, which run alongside the scoring
        // workers.
        ExecutorService executor = Executors.newFixedThreadPool(workersNumber + 2);

        try {
            ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
            logger.info("Starting writing worker");

            completionService.submit(new WriterWorker(logger, resultsQueue, callbackToUse, workersNumber), null);
            // create the worker threads
            for (int i = 0; i < workersNumber; i++) {
                logger.info("Starting worker #" + (i + 1));

                completionService.submit(new ScoringWorker(logger, scorerSupplier.get(), batch_requests, resultsQueue), null);
            }

            // create the reading threads
            Runnable readerWorker = createReaderWorker(inputs, batch_requests);

            completionService.submit(readerWorker, null);

            // wait the completion of threads
            for (int i = 0; i < workersNumber + 2; i++) {
                try {
                    completionService.take().get();
                } catch (OutOfMemoryError e) {
                    logger.warn("Exiting with a non zero code is not guaranteed on OutOfMemoryError. Use the \"-XX:+ExitOnOutOfMemoryError\"");
                    logger.error("Immediate exit on OutOfMemoryError. The output might be corrupted");

                    System.exit(1);
                }
            }
        } finally {
            // shutdownNow interrupts any task still running, for example after an earlier get
            // threw, so no task keeps running after execute returns.
            executor.shutdownNow();
        }
    }

    private Runnable createReaderWorker(Iterator<LinkedHashMap<String, ?>> inputs, BlockingQueue<Message> batch_requests) {
        if (!timeSeriesBatchProcessing) {
            return new ReaderWorker(logger, batch_requests, inputs, chunkSize);
        }

        // The supplier must yield a TimeSeriesRegressionAdapter whenever time-series batch
        // processing is enabled; otherwise this cast throws ClassCastException.
        TimeSeriesRegressionAdapter tsAdapter = (TimeSeriesRegressionAdapter)scorerSupplier.get();
        // A model-info flag counts only when its value is exactly the string "true"; an absent key
        // reads as "false".
        boolean isCrossSeries = (((ITimeSeriesRegressionPredictor)tsAdapter.predictor).getModelInfo().getOrDefault("Is-Cross-Series", "false")).equals("true");
        boolean isTTS = (((ITimeSeriesRegressionPredictor)tsAdapter.predictor).getModelInfo().getOrDefault("Is-Traditional-Time-Series", "false")).equals("true");

        // cross-series and traditional time-series models are read with the plain chunking reader
        if (isCrossSeries || isTTS) {
            return new ReaderWorker(logger, batch_requests, inputs, chunkSize);
        }

        // A non-null series id column marks the model as multiseries for the streaming readers.
        boolean isMultiseries = (tsAdapter.predictor.getSeriesIdColumnName() != null);
        // Having both a prediction start date and an end date selects the historical streamer. If
        // either is missing, the reader streams from the forecast point instead.
        if (tsAdapter.options.getPredictionStartDate() != null && tsAdapter.options.getPredictionEndDate() != null) {
            return new ReaderWorkerWithTimeSeriesHistoricalStreamer(isMultiseries, tsAdapter.predictor, tsAdapter.options.getPredictionStartDate(), tsAdapter.options.getPredictionEndDate(), logger, batch_requests, inputs);
        }

        return new ReaderWorkerWithTimeSeriesStreamer(isMultiseries, tsAdapter.predictor, tsAdapter.options.getForecastPoint(), logger, batch_requests, inputs);
    }

    private ICallback wrapInitialCallback(ICallback callback) {
        ICallback result = callback;
        // Logging wraps the caller's callback first and order preservation wraps that, so with
        // asOrdered the writer's calls pass through PreserveOrderCallback before LoggingCallback.
        result = new LoggingCallback(logger, mlopsProxy, result);
        if (asOrdered) {
            result = new PreserveOrderCallback(result);
        }
        return result;
    }
}

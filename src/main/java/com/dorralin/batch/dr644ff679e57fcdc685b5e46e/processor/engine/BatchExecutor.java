/*
 * Scores an input iterator through a pipeline of threads linked by two bounded queues: a reader
 * thread fills the request queue from the iterator, workersNumber scoring threads each take a
 * scorer from a separate supplier call and move chunks from the request queue to the results
 * queue, and one writer thread is handed the results queue and the callback chain. All threads
 * share the errored flag, which handleErrorInThread sets. execute starts the writer, the workers
 * and then the reader, joins every thread and returns true only if the flag stayed unset. With
 * time-series batch processing the plain reader is replaced by a time-series streamer built from a
 * time-series adapter.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.IBatchExecutor;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.mlops.MLOpsProxy;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * High level batch scoring class that manages all threads and provide entry point for scoring data
 * through CodeGen codeGenModel.
 */
class BatchExecutor implements IBatchExecutor {

  private final MLOpsProxy mlopsProxy;

  private final Logger logger;

  private final Supplier<IScorer> scorerSupplier;

  private final int chunkSize;

  private final int workersNumber;

  private final boolean failFast;

  private final long timeout;

  private final int bufferSize;

  private final boolean asOrdered;

  private final boolean timeSeriesBatchProcessing;

  /**
   * Shared with the reader, workers and writer; handleErrorInThread only ever sets it to true.
   */
  private final AtomicBoolean errored = new AtomicBoolean(false);

  public BatchExecutor(final MLOpsProxy mlopsProxy,
                       final Logger logger,
                       final Supplier<IScorer> scorerSupplier,
                       final int maxNumberToSplit,
                       final int maxNumberOfThreads,
                       final Set<String> passthroughColumns,
                       final boolean failFast,
                       final long timeout,
                       final int bufferSize,
                       final boolean asOrdered,
                       final boolean timeSeriesBatchProcessing) {
    this.mlopsProxy = mlopsProxy;
    this.logger = logger;
    this.scorerSupplier = scorerSupplier;
    this.chunkSize = maxNumberToSplit;
    this.workersNumber = maxNumberOfThreads;
    this.failFast = failFast;
    this.timeout = timeout;
    this.bufferSize = bufferSize;
    this.asOrdered = asOrdered;
    this.timeSeriesBatchProcessing = timeSeriesBatchProcessing;
    // Installs the JVM-wide default handler, replacing any earlier one, so any thread without its
    // own handler reports through handleErrorInThread.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
        handleErrorInThread(logger, failFast, errored, throwable));

    // Checked in the constructor so unsupported models are rejected before any thread starts; the
    // supplier must then return a TimeSeriesRegressionAdapter or the cast throws
    // ClassCastException.
    if (timeSeriesBatchProcessing) {
      TimeSeriesRegressionAdapter tsAdapter = (TimeSeriesRegressionAdapter) this.scorerSupplier
              .get();

      // A missing model-info entry counts as "false".
      if (tsAdapter.predictor.getModelInfo().getOrDefault("Is-Traditional-Time-Series", "false")
              .equals("true")) {
        throw new IllegalArgumentException("Time Series batch processing is not supported for "
                + "traditional time series models");
      }

      if (tsAdapter.predictor.getModelInfo().getOrDefault("Is-Cross-Series", "false")
              .equals("true")) {
        throw new IllegalArgumentException("Time Series batch processing is not supported for "
                + "cross series models");
      }
    }
  }

  @SuppressWarnings({"RegexpSinglelineJava"})
  @Override
  public boolean execute(final Iterator<LinkedHashMap<String, ?>> inputs, final ICallback callback) {

    // Workers report through the wrapped chain, not the raw callback.
    ICallback callbackToUse = wrapInitialCallback(callback);
    long start = System.currentTimeMillis();
    try {
      // Both queues hold at most bufferSize messages with fair ordering, so a full queue blocks
      // its producer and bounds memory; bufferSize below 1 throws, which the catch below records
      // as an error.
      final BlockingQueue<Message> resultsQueue = new ArrayBlockingQueue<>(bufferSize, true);
      final BlockingQueue<Message> batch_requests = new ArrayBlockingQueue<>(bufferSize, true);

      logger.info("Starting writing worker");
      final WriterWorker writerWorker = new WriterWorker(logger, resultsQueue, callbackToUse,
          workersNumber, failFast, errored);
      final Thread writerThread = new Thread(writerWorker, "Writing_Worker");
      writerThread.start();

      final Thread[] workersThreads = new Thread[workersNumber];

      for (int i = 0; i < workersNumber; i++) {
        logger.info("Starting worker #" + (i + 1));
        final ScoringWorker worker = new ScoringWorker(logger, scorerSupplier.get(),
            batch_requests, resultsQueue, failFast, errored);
        workersThreads[i] = new Thread(worker, "Scoring_Worker_" + (i + 1));
        workersThreads[i].start();
      }

      Runnable readerWorker = null;

      // An extra supplier call, used only to read the predictor and its options.
      if (timeSeriesBatchProcessing) {
        TimeSeriesRegressionAdapter tsAdapter = (TimeSeriesRegressionAdapter) scorerSupplier.get();
        boolean isMultiseries = tsAdapter.predictor.getSeriesIdColumnName() != null;

        // With both prediction start and end dates the historical streamer is used; otherwise the
        // streamer driven by the forecast point.
        if (tsAdapter.options.getPredictionStartDate() != null
            && tsAdapter.options.getPredictionEndDate() != null) {
          readerWorker =
              new ReaderWorkerWithTimeSeriesHistoricalStreamer(isMultiseries, tsAdapter.predictor,
                  tsAdapter.options.getPredictionStartDate(), tsAdapter.options
                      .getPredictionEndDate(), logger, batch_requests, inputs, failFast, errored,
                  timeout);
        } else {
          readerWorker = new ReaderWorkerWithTimeSeriesStreamer(isMultiseries, tsAdapter.predictor,
              tsAdapter.options.getForecastPoint(), logger, batch_requests, inputs, failFast,
              errored, timeout);
        }
      } else {
        readerWorker = new ReaderWorker(logger, batch_requests, inputs, chunkSize, failFast,
            errored, timeout);
      }

      final Thread readerThread = new Thread(readerWorker, "Reader_Worker");
      readerThread.start();

      // Joins the reader, then the writer, then each worker, so execute returns only after every
      // pipeline thread has ended.
      readerThread.join();
      logger.info(readerThread.getName() + " stopped");
      writerThread.join();
      logger.info(writerThread.getName() + " stopped");
      for (int i = 0; i < workersNumber; i++) {
        workersThreads[i].join();
        logger.info(workersThreads[i].getName() + " stopped");
      }

    } catch (Throwable throwable) {
      //This is needed to catch any internal exceptions that can happen, so we could report it.
      handleErrorInThread(logger, failFast, errored, throwable);
    } finally {
      // Runs whether or not an error was thrown, so the elapsed time is always logged.
      if (errored.get()) {
        logger.warn("Processing finished in =[" + (System.currentTimeMillis() - start) + "] "
            + "milliseconds with errors! The output might be corrupted!");
      } else {
        logger.info("Processing finished in =[" + (System.currentTimeMillis() - start) + "] "
            + "milliseconds");
      }
    }
    return !errored.get();
  }

  /**
   * Static and synchronized so concurrent failures from several threads are handled one at a time.
   * OutOfMemoryError exits with status 1 regardless of failFast and before the throwable is
   * logged; any other throwable is logged and sets the flag, and exits with status 1 only when
   * failFast is on.
   */
  public static synchronized void handleErrorInThread(Logger logger,
                                                      boolean failFast,
                                                      AtomicBoolean errored,
                                                      Throwable throwable) {
    if (throwable instanceof OutOfMemoryError) {
      logger.warn("Exiting with a non zero code is not guaranteed on OutOfMemoryError. Use the \"-XX:+ExitOnOutOfMemoryError\"");
      logger.error("Immediate exit on OutOfMemoryError. The output might be corrupted");
      System.exit(1);
    }
    logger.error("Uncaught exception", throwable);
    errored.set(true);
    if (failFast) {
      logger.error("Immediate exit on fail_fast=true. The output might be corrupted");
      System.exit(1);
    }
  }

  /**
   * LoggingCallback wraps the given callback, and PreserveOrderCallback, when asOrdered is set,
   * becomes the outermost wrapper around it.
   */
  private ICallback wrapInitialCallback(ICallback callback) {
    ICallback result = callback;
    result = new LoggingCallback(logger, mlopsProxy, result);
    if (asOrdered) {
      result = new PreserveOrderCallback(result);
    }
    return result;
  }

}

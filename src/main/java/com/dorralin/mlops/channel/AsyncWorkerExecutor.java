/*
 * Runs a dispatch loop on its own thread that hands pooled AsyncWorker instances to a fixed-size
 * thread pool while full lists wait in the worker queue. Each pass waits up to 100 ms for a
 * finished worker, puts it back in the pool, and submits one idle worker if any list is waiting.
 * shutdown is called from the owning queue's thread and waits for the worker queue to drain and
 * for every worker to return to the pool. Only this loop returns workers to the pool, so shutdown
 * depends on the loop still running until it clears the run flag.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.records.Record;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class managing AsyncWorker in one thread
 */
public class AsyncWorkerExecutor implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(AsyncWorkerExecutor.class);
    private static final int WAIT_FOR_FUTURE_TASK = 100;
    private static final int WAIT_TO_EMPTY_WORKER_QUEUE = 200;
    private static final int TERMINATION_WAIT_SEC = 60;

    /**
     * Read by the loop on every pass and set to false only in shutdown's finally block.
     */
    private AtomicBoolean run = new AtomicBoolean(true);
    /**
     * Holds the idle workers; it is back to asyncQueueOriginSize only when no worker is running or
     * waiting to be collected.
     */
    private LinkedBlockingQueue<AsyncWorker> asyncWorkerQueue; //use as a pool of workers
    private ArrayBlockingQueue<List<Record>> workerQueue;
    private int asyncQueueOriginSize;
    private ExecutorService asyncExecutorService;
    private ExecutorCompletionService<AsyncWorker> completionService;

    public AsyncWorkerExecutor(int asyncWorkerQueueSize, int threadPoolSize,
                               ArrayBlockingQueue<List<Record>> workerQueue,
                               ArrayBlockingQueue<List<Record>> readyQueue,
                               OutputChannelQueueAsync outputChannelQueueAsync) {
        this.workerQueue = workerQueue;
        this.asyncQueueOriginSize = asyncWorkerQueueSize;
        this.asyncWorkerQueue = new LinkedBlockingQueue<>();
        for(int i = 0; i < asyncWorkerQueueSize; ++i) {
            this.asyncWorkerQueue.add(new AsyncWorker(outputChannelQueueAsync, workerQueue, readyQueue));
        }
        // Core and maximum sizes are equal and the task queue is unbounded, so extra submissions
        // wait in the queue instead of adding threads.
        this.asyncExecutorService = new ThreadPoolExecutor(
                threadPoolSize,
                threadPoolSize,
                0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        // Each worker is submitted as its own result, so a completed future gives back the worker
        // instance to return to the pool.
        this.completionService = new ExecutorCompletionService<>(asyncExecutorService);
    }

    @Override
    public void run() {
        //This loop continues until run is false
        while (run.get()) {
            try {
                // The timed poll also paces the loop, so an idle loop wakes about every 100 ms
                // instead of spinning.
                Future<AsyncWorker> future = completionService.poll(WAIT_FOR_FUTURE_TASK, TimeUnit.MILLISECONDS);
                if(future != null) {
                    //reuse the worker
                    this.asyncWorkerQueue.add(future.get());
                }
                // At most one worker is submitted per pass. With three lists waiting, three passes
                // are needed to dispatch them.
                if(!workerQueue.isEmpty()) {
                    if(!asyncWorkerQueue.isEmpty()) {
                        // take() cannot block here: the pool was just checked non-empty, and only
                        // this loop removes workers.
                        AsyncWorker asyncWorker = asyncWorkerQueue.take();
                        //execute reported data
                        this.completionService.submit(asyncWorker, asyncWorker);
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                //Break the while loop when exception raised
                logger.error("Error in asynchronous queue channel, ", e);
                // Returning here skips the shutdown call after the loop.
                return;
            }
        }
        shutdown();
    }

    /**
     * shut down executor and threads
     */
    public void shutdown() {
        //Wait until the all data is processed.
        try {
            // Lists leave this queue only when workers run, which needs the dispatch loop on its
            // own thread to keep going.
            while(!workerQueue.isEmpty()) {
                Thread.sleep(WAIT_TO_EMPTY_WORKER_QUEUE);
            }

            //Wait until all of the workers have been queued back
            while (this.asyncWorkerQueue.size() != asyncQueueOriginSize) {
                // Waits for the dispatch loop to collect every finished worker back into the pool.
                Thread.sleep(WAIT_FOR_FUTURE_TASK);
            }

            this.asyncExecutorService.shutdown();
            this.asyncExecutorService.awaitTermination(TERMINATION_WAIT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Failed to shut down AsyncWorkerExecutor " + e.getMessage());
        } finally {
            //Stop the run loop
            run.getAndSet(false);
            // Interrupts any task still running after the 60 second wait or after an interrupt
            // ended the waiting early.
            asyncExecutorService.shutdownNow();
        }
    }
}

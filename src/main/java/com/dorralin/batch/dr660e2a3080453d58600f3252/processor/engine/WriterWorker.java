/*
 * Runs on its own thread, taking result messages from a queue shared with the scoring workers and
 * passing each ordinary message to the callback in the order taken. Each worker is expected to
 * send one last-marker message. The markers are counted but never forwarded, and the loop ends
 * when their count reaches workersCount.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 * Class to write results to result output.
 */
class WriterWorker implements Runnable {
    private final BlockingQueue<Message> resultsQueue;
    private final ICallback callback;
    /**
     * Number of last markers to wait for; if a worker never sends one, this thread stays blocked
     * in take.
     */
    private final int workersCount;
    private final Logger logger;

   /**
    * Constructor to create {@link WriterWorker} object.
    * @param logger    The logger.
    * @param resultsQueue The result queue.
    * @param callback  Callback to write to result destination.
    * @param workersCount  The workers count.
    */
    public WriterWorker(Logger logger, BlockingQueue<Message> resultsQueue, ICallback callback, int workersCount) {
        this.logger = logger;
        this.resultsQueue = resultsQueue;
        this.callback = callback;
        this.workersCount = workersCount;
    }

    @Override
    public void run() {
        try {
            boolean isLastMessage;
            int countWorkersTerminated = 0;
            int processedMessages = 0;
            do {
                Message message = resultsQueue.take();
                isLastMessage = message.isLast();
                if (isLastMessage) {
                    countWorkersTerminated++;
                    if (countWorkersTerminated == workersCount) {
                        break;
                    }
                } else {
                    processedMessages++;
                    callback.callback(message);
                }
            } while (true);
            logger.info("WriterWorker:{} finished. Processed requests = [{}]", Thread.currentThread().getName(),
                        processedMessages);

        } catch (InterruptedException e) {
            // Interruption while waiting ends the thread with an unchecked exception, and any
            // messages still queued are not written.
            throw new RuntimeException(e);
        }
    }
}

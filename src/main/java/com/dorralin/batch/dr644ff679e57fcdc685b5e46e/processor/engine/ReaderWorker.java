/*
 * Reads rows from an iterator, groups them into chunks, and offers each chunk as a numbered
 * Message to a blocking queue shared with consumers. If the queue stays full past the timeout, the
 * same message is offered again. Reading stops early once the shared errored flag is set. However
 * the loop ends, an end-of-input message is put on the queue.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class ReaderWorker implements Runnable {
    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final int chunkSize;
    private final BlockingQueue<Message> requestsQueue;
    private final AtomicBoolean errored;
    private final long timeout;
    private final boolean failFast;

    public ReaderWorker(final Logger logger, final BlockingQueue<Message> requestsQueue,
                        final Iterator<LinkedHashMap<String, ?>> iterator, final int chunkSize,
                        final boolean failFast, final AtomicBoolean errored, final long timeout) {
        this.logger = logger;
        this.requestsQueue = requestsQueue;
        this.iterator = iterator;
        this.chunkSize = chunkSize;
        this.errored = errored;
        this.failFast = failFast;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        List<LinkedHashMap<String, ?>> rows = new ArrayList<>();
        try {
            Message message = null;
            boolean isRetry = false;
            int sequenceNumber = 0;

            boolean isLast = false;
            while (true) {
                if (errored.get()) {
                    break;
                }

                if (!isRetry) {
                    // Computed only on a fresh pass; on a retry the pending message is offered
                    // again without reading more rows.
                    isLast = !iterator.hasNext();

                    // With chunkSize 150 and 320 rows, three messages are sent, holding 150, 150
                    // and 20 rows, with sequence numbers 0, 1, 2 and start offsets 0, 150, 300. A
                    // non-positive chunkSize never equals the row count, so all rows go into one
                    // final message. Empty input creates no message.
                    if (rows.size() == chunkSize || (!rows.isEmpty() && isLast)) {
                        message = new Message(
                                new ArrayList<>(rows),
                                null,
                                sequenceNumber,
                                sequenceNumber * (long) chunkSize,
                                false);
                    }
                }

                if (message != null) {
                    // Waits up to timeout ms. On failure the loop starts over and first checks
                    // errored again, so a full queue does not keep the reader running after an
                    // error.
                    boolean success = requestsQueue.offer(message, timeout, TimeUnit.MILLISECONDS);
                    if (!success) {
                        isRetry = true;
                        continue;
                    }

                    isRetry = false;
                    rows.clear();
                    sequenceNumber += 1;
                    message = null;
                }

                // Reached only after the last chunk has been accepted, or straight away for empty
                // input.
                if (isLast) {
                    break;
                }

                LinkedHashMap<String, ?> row = iterator.next();
                rows.add(row);
            }
            boolean success = !errored.get();
            logger.info(Thread.currentThread().getName() + " finished "
                    + (success ? "Successfully." : "Unsuccessfully.") + " Chunks created=[" + sequenceNumber + "]");

        } catch (Throwable throwable) {
            // A throw from the iterator or queue ends reading here; the finally block still
            // signals the end of input.
            BatchExecutor.handleErrorInThread(logger, failFast, errored, throwable);
        } finally {
            // always signal the end of input to the consumers
            try {
                // Blocks until there is room, unlike offer, so consumers always get this final
                // message unless the thread is interrupted.
                requestsQueue.put(new Message(null, null, -1, -1L, true));
            } catch (InterruptedException e) {
                logger.error("Could not terminate.", e);
            }
        }
    }

}

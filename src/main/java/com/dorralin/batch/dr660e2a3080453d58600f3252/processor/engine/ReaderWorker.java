package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 * Worker to read rows from an iterator and insert chunks of them as
 * {@link Message Messages} into the queue, followed by a final message
 * marking the end of the input.
 */
class ReaderWorker implements Runnable {

    private final Logger logger;
    private final Iterator<LinkedHashMap<String, ?>> iterator;
    private final int chunkSize;
    private final BlockingQueue<Message> requestsQueue;

    /**
     * Instanciate the worker
     *
     * @param logger
     *            utility to write message in console
     * @param requestsQueue
     *            queue the chunk messages are put into
     * @param iterator
     *            iterator over the input rows
     * @param chunkSize
     *            how much records you want to send in one
     *            {@link Message}
     */
    public ReaderWorker(final Logger logger,
                        final BlockingQueue<Message> requestsQueue,
                        final Iterator<LinkedHashMap<String, ?>> iterator,
                        final int chunkSize) {

        this.logger = logger;
        this.requestsQueue = requestsQueue;
        this.iterator = iterator;
        this.chunkSize = chunkSize;

    }

    @Override
    public void run() {
        List<LinkedHashMap<String, ?>> rows = new ArrayList<>();
        int sequenceNumber = 0;
        try {
            while (true) {
                boolean isLast = !iterator.hasNext();
                // Flushes a full chunk, or a partial one once input is exhausted; an empty input
                // produces no data messages at all.
                if (rows.size() == chunkSize || (!rows.isEmpty() && isLast)) {
                    // Row index is the position of the chunk's first row: with chunkSize 100,
                    // chunk 3 starts at row 300. The copy keeps the queued list apart from the
                    // reused buffer.
                    postMessageToQueue(new Message(new ArrayList<>(rows), null, sequenceNumber, (long)sequenceNumber * chunkSize, false));
                    rows.clear();
                    sequenceNumber++;
                }
                if (isLast) {
                    break;
                }
                LinkedHashMap<String, ?> row = iterator.next();
                rows.add(row);
            }
        } finally {
            // The end marker is posted even if reading fails, so consumers waiting on the queue
            // always see isLast.
            postMessageToQueue(new Message(null, null, -1, -1, true));
            logger.info("ReaderWorker:{} finished. Chunks created = [{}]",
                    Thread.currentThread().getName(),
                    sequenceNumber);
        }
    }

    private void postMessageToQueue(Message message) {
        try {
            requestsQueue.put(message);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

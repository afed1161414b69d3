/*
 * Consumer loop for one scoring thread. It takes chunk messages from the request queue, scores
 * each through the IScorer, and puts each response on the results queue. It stops when it sees a
 * message flagged as last.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

class ScoringWorker implements Runnable {

    private final Logger logger;
    private final IScorer scorer;
    private final BlockingQueue<Message> requestsQueue;
    private final BlockingQueue<Message> resultsQueue;

    public ScoringWorker(Logger logger, IScorer scorer,
                         BlockingQueue<Message> requestsQueue,
                         BlockingQueue<Message> resultsQueue) {
        this.logger = logger;
        this.scorer = scorer;
        this.requestsQueue = requestsQueue;
        this.resultsQueue = resultsQueue;
    }

    @Override
    public void run() {
        int processedRequests = 0;
        try {
            while (true) {
                Message requestMessage = requestsQueue.take();
                // The end marker is put back on the request queue so that other workers sharing
                // that queue also see it and stop. Each stopping worker then puts its own end
                // marker on the results queue.
                if (requestMessage.isLast()) {
                    this.requestsQueue.put(requestMessage);
                    resultsQueue.put(new Message(null, null, -1, -1, true));
                    break;
                }
                // Responses go out in the order this worker finishes them; the chunk index carried
                // in each message is what identifies it downstream.
                Message response = scorer.process(requestMessage);
                resultsQueue.put(response);
                processedRequests ++;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        this.logger.info("ScoringWorker:{} finished. Processed requests = [{}]",
                Thread.currentThread().getName(), processedRequests);



    }
}

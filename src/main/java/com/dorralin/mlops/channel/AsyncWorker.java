/*
 * Takes one full list of records from the worker queue, waiting up to a second, and sends it
 * through OutputChannelQueueAsync.pushRecords. It then clears that same list and returns it to the
 * ready queue so it can be filled again. Each run handles at most one list, and
 * AsyncWorkerExecutor submits the worker again for more.
 */
package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AsyncWorker.class);

    private OutputChannelQueueAsync outputChannelQueueAsync;
    private ArrayBlockingQueue<List<Record>> workerQueue;
    //ready worker queue
    private ArrayBlockingQueue<List<Record>> readyQueue;

    public AsyncWorker(OutputChannelQueueAsync outputChannelQueueAsync,
                       ArrayBlockingQueue<List<Record>> workerQueue,
                       ArrayBlockingQueue<List<Record>> readyQueue) {
        this.outputChannelQueueAsync = outputChannelQueueAsync;
        this.workerQueue = workerQueue;
        this.readyQueue = readyQueue;
    }

    @Override
    public void run() {
        try {
            //Wait up to one second for a list of records.
            List<Record> records = workerQueue.poll(1000, TimeUnit.MILLISECONDS);
            if (records != null && !records.isEmpty()) {
                //push records, then hand the emptied list back to the ready queue
                outputChannelQueueAsync.pushRecords(records);
                records.clear();
                // add, not put: if the ready queue is already full this throws instead of
                // blocking.
                readyQueue.add(records);
            }
        } catch (DRCommonException | InterruptedException e) {
            // After a failure the list is neither cleared nor handed back to the ready queue.
            logger.error("Failed to report metric, " + e.getMessage());
        }
    }
}

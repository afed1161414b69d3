package com.dorralin.mlops.channel;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.exceptions.DRInvalidValue;
import com.dorralin.mlops.common.records.Record;
import com.dorralin.mlops.stats.MLOpsStatsInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputChannelQueueAsync extends OutputChannelQueue {
    private static final Logger logger = LoggerFactory.getLogger(OutputChannelQueueAsync.class);

    public static final int REPORT_TRIGGER_PERIOD_MSEC = 1000;
    private static final int DEFAULT_REPORT_QUEUE_MAX_SIZE_BYTES = 512 * 1024 * 1024;
    private static final int DEFAULT_REPORT_QUEUE_LIST_SIZE = 10000;
    private static final int DEFAULT_REPORT_QUEUE_NUM_LISTS = 10;

    private static final int DEFAULT_TIMEOUT_PROCESS_QUEUE_MS = 10000;
    private static final int TIMEOUT_FETCH_ACTIVE_LIST_MSEC = 100;

    private static final int REPORT_TRIGGER_DELAY_MSEC = REPORT_TRIGGER_PERIOD_MSEC;

    // empty lists ready to be filled by the user
    private ArrayBlockingQueue<List<Record>> readyQueue;

    // full lists offered to the worker
    private ArrayBlockingQueue<List<Record>> workerQueue;

    // list where the user adds metrics
    private List<Record> userActiveList;

    // report queue configuration
    private long queueMaxSizeBytes;
    private AtomicLong currentQueueSize;
    private int numMetricsPerList;
    private int timeoutProcessQueueMs;

    // time of the last offer of a list to the worker queue
    private long lastOfferTime = 0;

    // keep track of dropped metrics
    private long losses = 0;

    // timer for automatic offering
    private TimerTask reportTriggeringRepeatedTask;
    private ScheduledExecutorService reportTriggeringExec;

    //asynchronous processing field
    private AsyncWorkerExecutor asyncWorkerExecutor;
    private Thread asyncWorkerExecutorThread;

    public OutputChannelQueueAsync(MappedConfig config,
                                   DataFormat dataFormat,
                                   IOutputChannel<Record> outputChannel)
            throws DRCommonException {
        super(dataFormat, outputChannel);

        this.queueMaxSizeBytes = config.getValueWithDefault("MLOPS_REPORT_QUEUE_MAX_SIZE", DEFAULT_REPORT_QUEUE_MAX_SIZE_BYTES);
        this.currentQueueSize = new AtomicLong(0);
        // Bounded by the JVM max heap because records are held in memory until they are sent.
        if (this.queueMaxSizeBytes < 1 || this.queueMaxSizeBytes > Runtime.getRuntime().maxMemory()) {
            throw new DRInvalidValue(String.format(
                    "Invalid queue max size %d, values should be > 1 and less than %d",
                    this.queueMaxSizeBytes,
                    Runtime.getRuntime().maxMemory()));
        }

        this.numMetricsPerList = config.getValueWithDefault("MLOPS_REPORT_QUEUE_LIST_SIZE", DEFAULT_REPORT_QUEUE_LIST_SIZE);
        if (this.numMetricsPerList < 1) {
            throw new DRInvalidValue("List size in report queue should be greater than 1");
        }

        int numLists = config.getValueWithDefault("MLOPS_REPORT_QUEUE_NUM_LISTS", DEFAULT_REPORT_QUEUE_NUM_LISTS);
        if (numLists < 1){
            throw new DRInvalidValue("Number of lists in report queue should be greater than 1");
        }

        this.timeoutProcessQueueMs = config.getValueWithDefault("MLOPS_TIMEOUT_PROCESS_QUEUE_MS", DEFAULT_TIMEOUT_PROCESS_QUEUE_MS);

        this.workerQueue = new ArrayBlockingQueue<>(numLists);

        //prepare ready lists on start
        int readyNumLists = numLists + 1;
        this.readyQueue = new ArrayBlockingQueue<>(readyNumLists);
        try {
            for (int i = 0; i < readyNumLists; i++) {
                this.readyQueue.put(new ArrayList<>(this.numMetricsPerList));
            }
            //retrieve a first list for activeList
            this.userActiveList = this.readyQueue.take();
        } catch (InterruptedException e) {
            throw new DRCommonException(e.getMessage());
        }

        //start asynchronous worker.
        int threadPoolSize = 1;
        // One worker per thread plus one per list, so every queued list can be given a worker.
        int asyncWorkerQueueSize = threadPoolSize + numLists;

        this.asyncWorkerExecutor = new AsyncWorkerExecutor(
                asyncWorkerQueueSize,
                threadPoolSize,
                workerQueue, readyQueue, this);
        asyncWorkerExecutorThread = new Thread(this.asyncWorkerExecutor);
        asyncWorkerExecutorThread.start();

        logger.debug("Executor thread started");

        // setup and start report triggering
        setupReportTriggeringRepeatedTask();
    }

    @Override
    public synchronized long getLosses() { return losses; }

    @Override
    public synchronized void submit(Collection<Record> records) throws DRCommonException {
        // A submit is dropped, counting one loss for the whole call rather than per record, when
        // the executor thread has died or no empty list is available.
        if (!asyncWorkerExecutorThread.isAlive() || userActiveList == null && (userActiveList = readyQueue.poll()) == null) {
        //if worker thread is shutdown or no active list is available, return, counting the submit as a loss
            ++losses;
            MLOpsStatsInternal.getInstance().incTotalBufferDrops();
            return;
        }

        // place metric on the active list
        for (Record record: records) {
            // The list may grow past numMetricsPerList when one call adds several records; the
            // check below still sends it once that size is reached or passed.
            userActiveList.add(record);
            this.enqueued++;
            // Byte count is taken from the header length and drives isMetricQueueFull; pushRecords
            // subtracts it again.
            currentQueueSize.addAndGet(record.getHeader().getDataLen());
        }

        // if that list is full, add to the worker queue
        if (userActiveList.size() >= numMetricsPerList) {
            offerBuffer();
        }
    }

    @Override
    public boolean isMetricQueueFull() {
        // Advisory only; submit does not check it.
        return currentQueueSize.get() > queueMaxSizeBytes;
    }

    /**
     * Synchronized with submit so the timer thread and user threads never swap the active list at
     * the same moment.
     */
    private synchronized boolean offerNonEmptyBuffer() throws DRCommonException {
        if (userActiveList == null || userActiveList.isEmpty()) {
            return false;
        }

        offerBuffer();
        return true;
    }

    @Override
    public void shutdown() throws DRCommonException {
        try {
            //shut down worker
            if(userActiveList != null && !userActiveList.isEmpty()) {
                // Blocks while the worker queue is full, so the last partial list is never dropped
                // on shutdown.
                workerQueue.put(userActiveList);
            }
            reportTriggeringExec.shutdown();
            reportTriggeringRepeatedTask.cancel();

            // send all metrics in the queue
            asyncWorkerExecutor.shutdown();
            asyncWorkerExecutorThread.join();

        } catch (InterruptedException e) {
            reportTriggeringExec.shutdownNow();
            throw new DRCommonException("Failed to shut down MLOps, " + e.getMessage());
        }
    }

    private void setupReportTriggeringRepeatedTask() {
        this.reportTriggeringRepeatedTask = new TimerTask() {
            @Override
            public void run() {
                // If more than 'timeoutProcessQueueMs' msec have elapsed since the last offer
                // then offer the current non-empty list to the worker queue
                long currentTimeMsec = System.currentTimeMillis();
                long diff = currentTimeMsec - lastOfferTime;
                // With lastOfferTime starting at 0, the first tick always qualifies; for example,
                // with the 10000 ms default, a partial list is sent once about 10 s pass without
                // an offer.
                if (diff > timeoutProcessQueueMs) {
                    try {
                        offerNonEmptyBuffer();
                    } catch (DRCommonException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        };

        this.reportTriggeringExec = Executors.newSingleThreadScheduledExecutor();
        this.reportTriggeringExec.scheduleAtFixedRate(this.reportTriggeringRepeatedTask,
                            REPORT_TRIGGER_DELAY_MSEC,
                            REPORT_TRIGGER_PERIOD_MSEC,
                            TimeUnit.MILLISECONDS);
    }

    private void offerBuffer() throws DRCommonException {
        // When the worker queue is full the records are counted as losses and the list is reused,
        // so nothing blocks the caller.
        if(!workerQueue.offer(userActiveList)) {
            losses += userActiveList.size();
            MLOpsStatsInternal.getInstance().addTotalBufferDrops(userActiveList.size());
            for (Record record : userActiveList) {
                currentQueueSize.addAndGet(-1 * record.getHeader().getDataLen());
            }
            userActiveList.clear();
        } else {
            // fetch new list
            try {
                // May return null after 100 ms; submit then tries to get a new list again on its
                // next call.
                userActiveList = readyQueue.poll(TIMEOUT_FETCH_ACTIVE_LIST_MSEC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                //reset of interruption status
                Thread.currentThread().interrupt();
                throw new DRCommonException(e.getMessage());
            }
        }
        // Updated even on a drop, which delays the next timed offer.
        lastOfferTime = System.currentTimeMillis();
    }

    /**
     * push the records. invoked by AsyncWorker
     * @param records records to send to the output channel
     * @throws DRCommonException if the output channel fails
     */
    protected void pushRecords(Collection<Record> records) throws DRCommonException {
        // Size is released before the send, so a failing channel still frees its share of the byte
        // limit.
        for(Record metric : records) {
            currentQueueSize.addAndGet(-1 * metric.getHeader().getDataLen());
        }
        outputChannel.submit(records);
        // Not synchronized and only written from the single worker thread.
        totalWritten += records.size();
    }
}

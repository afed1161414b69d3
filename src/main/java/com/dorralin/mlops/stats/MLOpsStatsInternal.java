package com.dorralin.mlops.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide counters of what happened to reported records.
 */
public class MLOpsStatsInternal {
    /**
     * Created eagerly as one shared instance. Atomic counters let any thread update it without
     * locking.
     */
    private static final MLOpsStatsInternal INSTANCE = new MLOpsStatsInternal();

    // records dropped before reaching the spooler, because a queue was full
    private final AtomicLong totalBufferDrops = new AtomicLong();
    /**
     * Records the spooler reported as stored.
     */
    private final AtomicLong totalSuccessfullySpooledRecords = new AtomicLong();
    // records the spooler could not write
    private final AtomicLong totalSpoolDrops = new AtomicLong();

    public static MLOpsStatsInternal getInstance() {
        return INSTANCE;
    }

    public void incTotalBufferDrops() {
        totalBufferDrops.incrementAndGet();
    }

    public void addTotalBufferDrops(int count) {
        totalBufferDrops.addAndGet(count);
    }

    public void addTotalSuccessfullySpooledRecords(int count) {
        totalSuccessfullySpooledRecords.addAndGet(count);
    }

    public void addTotalSpoolDrops(int count) {
        totalSpoolDrops.addAndGet(count);
    }

    @Override
    public String toString() {
        // Each counter is read separately, so the text may mix values from updates running at the
        // same time.
        return "spooled records: " + totalSuccessfullySpooledRecords.get()
               + ", spool drops: " + totalSpoolDrops.get()
               + ", buffer drops: " + totalBufferDrops.get();
    }
}

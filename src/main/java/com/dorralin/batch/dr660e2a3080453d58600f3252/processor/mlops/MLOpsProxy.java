package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

/**
 * Implementations decide how a processed message is turned into monitoring data.
 */
public interface MLOpsProxy {

    /**
     * Reports stats to the MLOps.
     * @param message Message that should be reported
     */
    void reportStats(Message message);

    /**
     * Shuts down the MLOps.
     */
    void shutdown();
}

/*
 * Receives each processed non-last chunk message, for example from WriterWorker.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces;

public interface ICallback {
    void callback(Message msg);
}

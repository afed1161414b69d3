/*
 * Wraps another ICallback. For each result message it logs the message at info level, reports its
 * statistics to the MLOps proxy, and then forwards it to the wrapped callback, always in that
 * order.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.mlops.MLOpsProxy;

import org.slf4j.Logger;

class LoggingCallback implements ICallback {

    protected final Logger logger;
    protected final MLOpsProxy mlopsProxy;
    protected final ICallback callback;

    public LoggingCallback(final Logger logger, MLOpsProxy mlopsProxy, final ICallback callback) {
        this.logger = logger;
        this.mlopsProxy = mlopsProxy;
        this.callback = callback;
    }

    @Override
    public void callback(final Message message) {
        logger.info("Received results of processing chunk =[{}]", message);
        // Runs before forwarding, so an exception thrown here keeps the message from reaching the
        // wrapped callback.
        mlopsProxy.reportStats(message);
        callback.callback(message);
    }
}

/*
 * Wraps another callback. Each result message is logged at info level, its statistics are reported
 * through the MLOps proxy, and then it is handed to the wrapped callback. Stats are therefore
 * reported before the delegate sees the message, and an exception from reporting stops the
 * delegate call.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxy;

import org.slf4j.Logger;

class LoggingCallback implements ICallback {
	protected final Logger logger;
	protected final MLOpsProxy mlopsProxy;
	protected final ICallback callback;


	public LoggingCallback(Logger logger,
						   MLOpsProxy mlopsProxy,
						   ICallback callback) {
		this.logger = logger;
		this.mlopsProxy = mlopsProxy;
		this.callback = callback;
	}

	@Override
	public void callback(Message message) {
		logger.info("Received results of processing chunk =[{}]", message);

		// Report stats to MLOps
		mlopsProxy.reportStats(message);

		// Call the "delegate" callback
		callback.callback(message);

	}
}

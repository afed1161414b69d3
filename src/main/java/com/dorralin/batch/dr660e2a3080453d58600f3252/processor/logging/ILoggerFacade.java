/*
 * Sets up logging for the batch processor. get() returns the first implementation that
 * ServiceLoader finds, and callers then use it to choose console logging, file logging or no
 * logging.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.logging;

import java.util.ServiceLoader;

public interface ILoggerFacade {
    static ILoggerFacade get() {
        // Uses the first implementation registered through the ServiceLoader mechanism.
        ServiceLoader<ILoggerFacade> loader = ServiceLoader.load(ILoggerFacade.class);
        ILoggerFacade loggerFacade = loader.iterator().next();
        if (loggerFacade == null) {
            throw new RuntimeException("Failed to load logging facade");
        }
        return loggerFacade;
    }

    void initializeConsoleLogging(String logLevel);

    void initializeFileLogging(String logLevel, String filename);

    void disableLogging();
}

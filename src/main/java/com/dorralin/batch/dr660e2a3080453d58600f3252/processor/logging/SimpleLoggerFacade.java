/*
 * Configures SLF4J's simple logger by setting its system properties for the default level and, for
 * file logging, the output file. The simple logger reads these properties when it initializes, so
 * the calls must come before the first logger is created.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.logging;

public class SimpleLoggerFacade implements ILoggerFacade {
    @Override
    public void initializeConsoleLogging(String logLevel) {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", logLevel);
    }

    @Override
    public void initializeFileLogging(String logLevel, String filename) {
        System.setProperty("org.slf4j.simpleLogger.logFile", filename);
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", logLevel);
    }

    @Override
    public void disableLogging() {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");
    }
}

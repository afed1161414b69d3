package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.BatchExecutorBuilder;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.callback.CallbackFactory;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.io.ReaderFactory;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.logging.ILoggerFacade;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxy;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxyBuilder;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Predictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs the "csv" sub-command: scores a CSV file or stream with the model found in the classpath.
 * Settings come from the classpath batch.properties, then from --config=DIR, then from the
 * command line, each layer winning over the one before.
 */
public class BatchProcessor {
    /**
     * The only sub-command accepted as the first argument; everything after it is parsed as
     * options.
     */
    private static final String SUB_COMMAND = "csv";
    private static final String STREAM = "-";
    private static final String DEFAULT_FILE_LOG_LEVEL = "info";
    private static final String MLOPS_SERVICE_URL = "MLOPS_SERVICE_URL";

    private final String modelId;

    /**
     * @param modelId The model package suffix, e.g. "dr660e2a3080453d58600f3252"; --model_id or
     *                model.id replace it.
     */
    public BatchProcessor(String modelId) {
        this.modelId = modelId;
    }

    /**
     * Exits the JVM with the code of {@link #execute(String[])} when it is not zero.
     */
    public void run(String[] args) {
        int exitCode = execute(args);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Returns 0 on success or help, 1 on failure. Input errors (unknown option, missing value,
     * missing file, unknown model, monitoring settings) print only their message; other failures
     * their stack trace.
     */
    int execute(String[] args) {
        // No arguments or a leading --help prints the help and returns 0. Any other first word
        // that is not "csv" also prints the help, but returns 1.
        boolean help = args.length == 0 || "--help".equals(args[0]);
        if (help || !SUB_COMMAND.equals(args[0])) {
            System.out.print(help());
            return help ? 0 : 1;
        }
        try {
            Map<CsvOption, Object> options = OptionsParsingUtil.parseOptions(Arrays.copyOfRange(args, 1, args.length));
            if (option(options, CsvOption.HELP, false)) {
                System.out.print(help());
                return 0;
            }
            BatchProcessingConfig config = new BatchProcessingConfig();
            if (options.containsKey(CsvOption.CONFIG)) {
                // The returned config is the one used from here on, so command-line values still
                // win over the directory's.
                config = config.overrideFromDirectory(option(options, CsvOption.CONFIG, null));
            }
            // Runs before score(), so the logging settings are in place before loading the model
            // or building the executor can create a logger.
            initializeLogging(options, config);
            score(options, config);
            return 0;
        } catch (Exception e) {
            // Failures of the workers come wrapped, in ExecutionException and IllegalArgumentException.
            Throwable cause = e;
            // Stops at the first cause that is neither wrapper type, or at one without a cause. A
            // wrapping IllegalArgumentException with a cause therefore reports the inner message,
            // not its own.
            while ((cause instanceof ExecutionException || cause instanceof IllegalArgumentException)
                    && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof IllegalArgumentException || cause instanceof IOException
                    || cause instanceof DRCommonException) {
                System.err.println("Error: " + cause.getMessage());
            } else {
                cause.printStackTrace();
            }
            return 1;
        }
    }

    /**
     * Must run before the first logger is created, because SimpleLogger reads its settings once.
     * A log file without a level logs at info; no file and no level turns logging off.
     */
    private static void initializeLogging(Map<CsvOption, Object> options, BatchProcessingConfig config) {
        ILoggerFacade logging = ILoggerFacade.get();
        String logLevel = option(options, CsvOption.LOG_LEVEL, config.getLogLevel());
        String logFile = option(options, CsvOption.LOG_FILE, null);
        if (logFile != null) {
            logging.initializeFileLogging(logLevel != null ? logLevel : DEFAULT_FILE_LOG_LEVEL, logFile);
        } else if (logLevel != null) {
            logging.initializeConsoleLogging(logLevel);
        } else {
            logging.disableLogging();
        }
    }

    private void score(Map<CsvOption, Object> options, BatchProcessingConfig config) throws Exception {
        // The command line wins, then model.id from the config, then the id given to the
        // constructor.
        String id = option(options, CsvOption.MODEL_ID, config.getModelId() != null ? config.getModelId() : modelId);
        IPredictorInfo predictor = loadPredictor(id);

        BatchExecutorBuilder builder;
        // Classification is checked first. Anything that is neither classification nor time series
        // is cast to IRegressionPredictor, and a predictor of another type fails here with a
        // ClassCastException and its stack trace.
        if (predictor instanceof IClassificationPredictor) {
            builder = new BatchExecutorBuilder((IClassificationPredictor) predictor);
        } else if (predictor instanceof ITimeSeriesRegressionPredictor) {
            builder = new BatchExecutorBuilder((ITimeSeriesRegressionPredictor) predictor);
        } else {
            builder = new BatchExecutorBuilder((IRegressionPredictor) predictor);
        }
        builder.passthroughColumns(option(options, CsvOption.PASSTHROUGH_COLUMNS, config.getPassthroughColumns()))
                .chunkSize(option(options, CsvOption.CHUNK_SIZE, config.getChunkSize()))
                .threadsCount(option(options, CsvOption.WORKERS_NUMBER, config.getWorkerNumber()))
                .bufferSize(option(options, CsvOption.BUFFER_SIZE, config.getBufferSize()));
        // Unset values keep the builder defaults.
        String predName = option(options, CsvOption.PRED_NAME, config.getPredName());
        if (predName != null) {
            builder.predName(predName);
        }
        String dateFormat = option(options, CsvOption.DATE_FORMAT, config.getDateFormat());
        if (dateFormat != null) {
            builder.dateFormat(dateFormat);
        }
        boolean withExplanations = option(options, CsvOption.WITH_EXPLANATIONS, false);
        if (withExplanations) {
            builder.explanationsParams(explanationParams(options, predictor));
        }
        // Only time-series predictors get these options; for other models the time-series settings
        // are ignored.
        if (predictor instanceof ITimeSeriesRegressionPredictor) {
            builder.tsOptions(timeSeriesOptions(options, config, withExplanations))
                    .timeSeriesBatchProcessing(option(options, CsvOption.TIME_SERIES_BATCH_PROCESSING,
                            config.getTimeSeriesBatchProcessing()));
        }

        // A name Charset.forName does not know throws a subclass of IllegalArgumentException, so
        // only its message is printed.
        Charset charset = options.containsKey(CsvOption.ENCODING)
                ? Charset.forName(option(options, CsvOption.ENCODING, null)) : config.getCharset();
        // The delimiter comes only from the command line, and the same value is used for reading
        // and for writing.
        Character delimiter = option(options, CsvOption.DELIMITER, null);
        String input = option(options, CsvOption.INPUT, STREAM);
        String output = option(options, CsvOption.OUTPUT, STREAM);
        // The proxy is created before the input is opened, so the outer finally shuts it down even
        // when the input file cannot be opened.
        MLOpsProxy mlopsProxy = option(options, CsvOption.ENABLE_MLOPS, config.isEnabledMlops())
                ? mlopsProxy(options, config, predictor) : null;
        if (mlopsProxy != null) {
            builder.setMLOpsProxy(mlopsProxy);
        }
        try (Reader reader = STREAM.equals(input)
                ? new InputStreamReader(System.in, charset) : new InputStreamReader(new FileInputStream(input), charset)) {
            // The output is opened inside the reader's try, so the reader is closed if the output
            // file cannot be created.
            OutputStream out = STREAM.equals(output) ? System.out : new FileOutputStream(output);
            try {
                builder.build().execute(new ReaderFactory().getCsvReader(reader, delimiter),
                        new CallbackFactory().getStreamCallback(out, delimiter, charset));
            } finally {
                // The output is flushed even when scoring fails, so rows already written reach it.
                // System.out is only flushed, never closed, so the error message printed
                // afterwards is not lost.
                out.flush();
                if (out != System.out) {
                    out.close();
                }
            }
        } finally {
            if (mlopsProxy != null) {
                mlopsProxy.shutdown();
            }
        }
    }

    /**
     * Reports through the monitoring agent (address from MLOPS_SERVICE_URL, token from
     * --dr_token) when it is available and not disabled; otherwise offline, through the spooler
     * that the MLOPS_* settings select. The deployment id also comes from those settings.
     */
    private static MLOpsProxy mlopsProxy(Map<CsvOption, Object> options, BatchProcessingConfig config,
                                         IPredictorInfo predictor) throws Exception {
        MLOpsProxyBuilder mlops = new MLOpsProxyBuilder(predictor);
        // The agent is used only when it is not disabled and is available. MLOPS_SERVICE_URL and
        // --dr_token may be null here.
        if (!option(options, CsvOption.DISABLE_AGENT, config.isAgentDisabled()) && MLOpsProxyBuilder.agentIsAvailable()) {
            mlops.agent(System.getenv(MLOPS_SERVICE_URL), option(options, CsvOption.DR_TOKEN, null));
        }
        return mlops.init();
    }

    /**
     * Loads com.dorralin.prediction.&lt;id&gt;.DRModel and wraps it in the predictor of the same
     * package that matches its type; those constructors are protected, hence the reflection.
     */
    private static IPredictorInfo loadPredictor(String id) throws Exception {
        String modelPackage = "com.dorralin.prediction." + id + ".";
        Predictor model;
        try {
            // DRModel needs a public no-argument constructor. Only a missing class becomes the
            // short "not found" message; other reflection failures print a stack trace.
            model = (Predictor) Class.forName(modelPackage + "DRModel").getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Model id=[" + id + "] is not found in the classpath.");
        }
        // MulticlassPredictor is tested before TimeSeriesPredictor. The type must equal the
        // constructor's declared parameter, because getDeclaredConstructor matches the parameter
        // types exactly.
        Class<?> type = model instanceof MulticlassPredictor ? MulticlassPredictor.class
                : model instanceof TimeSeriesPredictor ? TimeSeriesPredictor.class : Predictor.class;
        String implementation = model instanceof MulticlassPredictor ? "ClassificationPredictorImpl"
                : model instanceof TimeSeriesPredictor ? "TimeSeriesRegressionPredictorImpl" : "RegressionPredictorImpl";
        Constructor<?> constructor = Class.forName(modelPackage + implementation).getDeclaredConstructor(type);
        // Needed because the constructor is protected and this class is in another package.
        constructor.setAccessible(true);
        return (IPredictorInfo) constructor.newInstance(model);
    }

    /**
     * The model's default parameters, with the limits given on the command line.
     */
    private static ExplanationParams explanationParams(Map<CsvOption, Object> options, IPredictorInfo predictor) {
        ExplanationParams params = predictor.getDefaultPredictionExplanationParams();
        // Each limit replaces the default only when given. The with-methods return the params, and
        // the result is assigned back.
        if (options.containsKey(CsvOption.MAX_CODES)) {
            params = params.withMaxCodes(option(options, CsvOption.MAX_CODES, null));
        }
        if (options.containsKey(CsvOption.THRESHOLD_LOW)) {
            params = params.withThresholdLow(option(options, CsvOption.THRESHOLD_LOW, null));
        }
        if (options.containsKey(CsvOption.THRESHOLD_HIGH)) {
            params = params.withThresholdHigh(option(options, CsvOption.THRESHOLD_HIGH, null));
        }
        return params;
    }

    /**
     * A date range when both start and end are set, otherwise a single forecast point (the
     * model's default point when none is given).
     */
    private static TimeSeriesOptions timeSeriesOptions(Map<CsvOption, Object> options, BatchProcessingConfig config,
                                                       boolean withExplanations) {
        TimeSeriesOptions.Builder builder = new TimeSeriesOptions.Builder()
                .computeIntervals(option(options, CsvOption.WITH_INTERVALS, config.withIntervals()))
                .predictionIntervalLength(option(options, CsvOption.INTERVAL_LENGTH, config.getIntervalLength()))
                .computeExplanations(withExplanations);
        String start = option(options, CsvOption.PREDICTIONS_START_DATE, config.getStartTimestamp());
        String end = option(options, CsvOption.PREDICTIONS_END_DATE, config.getEndTimestamp());
        // Both dates are needed for a range. With only one of them set, it is ignored and a single
        // forecast point is used.
        if (start != null && end != null) {
            return builder.buildForecastDateRangeRequest(start, end);
        }
        String forecastPoint = option(options, CsvOption.FORECAST_POINT, config.getForecastPoint());
        return forecastPoint != null ? builder.buildSingleForecastPointRequest(forecastPoint)
                : builder.buildSingleForecastPointRequest();
    }

    /**
     * The command-line value of the option, or the fallback when it is not given.
     */
    @SuppressWarnings("unchecked")
    private static <T> T option(Map<CsvOption, Object> options, CsvOption option, T fallback) {
        Object value = options.get(option);
        // A null value counts as not given and gets the fallback.
        return value != null ? (T) value : fallback;
    }

    private static String help() {
        return CsvOption.help(jarName(), 28, 80);
    }

    /**
     * The file name of the jar (or classes directory) this class was loaded from.
     */
    private static String jarName() {
        try {
            // Any failure, for example a missing code source, gives "<jar>" instead.
            return new File(BatchProcessor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
        } catch (Exception e) {
            return "<jar>";
        }
    }
}

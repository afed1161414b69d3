/*
 * Turns a batch.properties file into typed settings for batch scoring. The no-argument and folder
 * constructors load the file from the classpath, and the Properties constructor parses every key
 * once into fields that the getters then return unchanged. overrideFromDirectory builds a new
 * instance whose properties come first from a batch.properties file on disk and fall back to this
 * instance's properties, leaving the current instance as it was. Optional values get defaults
 * while parsing: empty strings become null, booleans become false, the worker count becomes the
 * processor count and the interval length becomes 80.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Loads properties from package properties file and from provided directory path
 */
final class BatchProcessingConfig {
    /**
     * The same file name is used for the classpath lookup and for the on-disk override, so both
     * sources must be named batch.properties.
     */
    private static final String BATCH_SCORING_PROPERTIES_FILE_NAME = "batch.properties";

    /**
     * Joined to each short name below with a dot by getFullPropertyName.
     */
    private static final String PROPERTY_PREFIX = "com.dorralin.predictions.batch";
    private static final String ILLEGAL_CHARS_PROPERTY_NAME = "illegal.chars";
    private static final String ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME = "illegal.chars.replacement";
    private static final String DOUBLE_NAN_LABELS_PROPERTY_NAME = "double.nan.labels";
    private static final String DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME = "double.nan.labels.delimiter";
    private static final String ENCODING_PROPERTY_NAME = "encoding";
    private static final String CHUNK_SIZE_PROPERTY_NAME = "chunk.size";
    private static final String BUFFER_SIZE_PROPERTY_NAME = "buffer.size";
    private static final String WORKERS_NUMBER_PROPERTY_NAME = "workers.number";
    private static final String LOG_LEVEL_PROPERTY_NAME = "log.level";
    private static final String PRED_NAME_PROPERTY_NAME = "pred.name";
    private static final String PASSTHROUGH_COLUMNS_NAME = "passthrough.columns";
    private static final String MODEL_ID_PROPERTY_NAME = "model.id";
    private static final String MAX_SAME_FILE_SIZE_PROPERTY_NAME = "max.file.size";
    private static final String FORECAST_POINT_PROPERTY_NAME = "forecast.point";
    private static final String START_TIMESTAMP_PROPERTY_NAME = "start.timestamp";
    private static final String END_TIMESTAMP_PROPERTY_NAME = "end.timestamp";
    private static final String DATE_FORMAT_PROPERTY_NAME = "date.format";
    private static final String ENABLE_MLOPS_PROPERTY_NAME = "enable.mlops";
    private static final String DISABLE_AGENT_PROPERTY_NAME = "disable.agent";

    private static final String WITH_INTERVALS = "with.interval";
    private static final String INTERVAL_LENGTH = "interval_length";

    /**
     * Read under the key ending in time.series.batch.proccessing, spelled exactly as here; a file
     * using any other spelling leaves the flag false.
     */
    private static final String TIME_SERIES_BATCH_PROCESSING_PROPERTY_NAME = "time.series.batch.proccessing";


    /**
     * Kept so overrideFromDirectory can use it as the fallback layer of the new instance it
     * builds.
     */
    private Properties properties;
    private char[] illegalChars;
    private char illegalCharsReplacement;
    private String[] doubleNanLabels;
    private char delimiter;
    private Charset charset;
    private int chunkSize;
    private int bufferSize;
    private int workerNumber;
    private String predName;

    private Set<String> passthroughColumns;

    private int intervalLength;
    private Boolean timeSeriesBatchProcessing;

    private String logLevel;
    private String modelId;
    private long maxFileSize;
    private String forecastPoint;
    private String startTimestamp;
    private String endTimestamp;
    private String dateFormat;
    private Boolean enableMlops;
    private Boolean disableAgent;
    private Boolean withIntervals;

    /**
     * Reads batch.properties from the root of the classpath, because the empty folder adds no path
     * prefix.
     */
    BatchProcessingConfig() {
        this("");
    }

    /**
     * directory names a classpath folder, not a filesystem path; getDefaultProperties turns it
     * into the resource path.
     */
    BatchProcessingConfig(final String directory) {
        this(getDefaultProperties(directory));
    }

    /**
     * Every key is read as "com.dorralin.predictions.batch." plus its short name. Illegal chars,
     * replacement, NaN labels and delimiter, chunk size, buffer size and max file size are
     * required: a missing or non-numeric value fails here. The other keys are optional.
     */
    BatchProcessingConfig(final Properties properties) {
        this.properties = properties;
        // Every character of the value counts as illegal, while only the first character of the
        // replacement value is used.
        this.illegalChars = getProperty(ILLEGAL_CHARS_PROPERTY_NAME).toCharArray();
        this.illegalCharsReplacement = getProperty(ILLEGAL_CHARS_REPLACEMENT_PROPERTY_NAME).charAt(0);
        // The delimiter is a regular expression for String.split, so characters such as | or .
        // need escaping; labels NaN;null with delimiter ; give NaN and null.
        this.doubleNanLabels = getProperty(DOUBLE_NAN_LABELS_PROPERTY_NAME)
                .split(getProperty(DOUBLE_NAN_LABELS_DELIMITER_PROPERTY_NAME));

        // An absent or empty encoding falls back to the JVM file.encoding property; an unknown
        // charset name makes Charset.forName throw.
        if (getProperty(ENCODING_PROPERTY_NAME) == null || getProperty(ENCODING_PROPERTY_NAME).isEmpty()) {
            this.charset = Charset.forName(System.getProperty("file.encoding"));
        } else {
            this.charset = Charset.forName(getProperty(ENCODING_PROPERTY_NAME));
        }
        this.chunkSize = Integer.parseInt(getProperty(CHUNK_SIZE_PROPERTY_NAME));
        this.bufferSize = Integer.parseInt(getProperty(BUFFER_SIZE_PROPERTY_NAME));
        String workersNumber = getProperty(WORKERS_NUMBER_PROPERTY_NAME);
        // With no value there is one worker per available processor, for example 8 on an
        // eight-core machine; otherwise the value must be an integer.
        if (workersNumber == null || 
                workersNumber.isEmpty()) {
            workerNumber = Runtime.getRuntime().availableProcessors();
        } else {
            workerNumber = Integer.parseInt(workersNumber);
        }
        String logLevel = getProperty(LOG_LEVEL_PROPERTY_NAME);
        
        // Empty is turned into null so that callers only need a null check; the same pattern is
        // used for model id, forecast point, timestamps and date format.
        this.logLevel = logLevel == null || logLevel.isEmpty() ? null : logLevel;
        
        this.predName = getProperty(PRED_NAME_PROPERTY_NAME);
        
        this.passthroughColumns = new HashSet<String>();
        String passthroughColumnsStr = getProperty(PASSTHROUGH_COLUMNS_NAME);
        if (passthroughColumnsStr != null) {
            // The split does no trimming: a, b gives a and " b" with a leading space, and an empty
            // value gives a set holding one empty string.
            String[] columns = passthroughColumnsStr.split(",");
            this.passthroughColumns.addAll(Arrays.asList(columns));
        }
        String modelId = getProperty(MODEL_ID_PROPERTY_NAME);
        this.modelId = modelId == null || modelId.isEmpty() ? null : modelId;
        // Required like chunk size, and parsed as a long, so a value above Integer.MAX_VALUE still
        // fits.
        this.maxFileSize = Long.parseLong(getProperty(MAX_SAME_FILE_SIZE_PROPERTY_NAME));
        String forecastPoint = getProperty(FORECAST_POINT_PROPERTY_NAME);
        this.forecastPoint = forecastPoint == null || forecastPoint.isEmpty() ? null : forecastPoint;
        String startTimestamp = getProperty(START_TIMESTAMP_PROPERTY_NAME);
        this.startTimestamp = startTimestamp == null || startTimestamp.isEmpty() ? null : startTimestamp;
        String endTime = getProperty(END_TIMESTAMP_PROPERTY_NAME);
        this.endTimestamp = endTime == null || endTime.isEmpty() ? null : endTime;
        String dateFormat = getProperty(DATE_FORMAT_PROPERTY_NAME);
        this.dateFormat = dateFormat == null || dateFormat.isEmpty() ? null : dateFormat;
        String enableMlops = getProperty(ENABLE_MLOPS_PROPERTY_NAME);
        // Boolean.parseBoolean is true only for "true" in any letter case, so values like yes or 1
        // read as false, the same as an absent key.
        if (enableMlops != null) this.enableMlops = Boolean.parseBoolean(enableMlops);
        else this.enableMlops = false;
        String disableAgent = getProperty(DISABLE_AGENT_PROPERTY_NAME);
        if (disableAgent != null) this.disableAgent = Boolean.parseBoolean(disableAgent);
        else this.disableAgent = false;

        String withIntervals = getProperty(WITH_INTERVALS);
        if (withIntervals != null) this.withIntervals = Boolean.parseBoolean(withIntervals);
        else this.withIntervals = false;

        String intervalStr = getProperty(INTERVAL_LENGTH);
        // Defaults to 80 when the key is missing or empty; a non-numeric value throws
        // NumberFormatException.
        this.intervalLength = intervalStr == null || intervalStr.isEmpty() ? 80 : Integer.parseInt(intervalStr);

        String timeSeriesBatchProcessing = getProperty(TIME_SERIES_BATCH_PROCESSING_PROPERTY_NAME);
        if (timeSeriesBatchProcessing != null) this.timeSeriesBatchProcessing = Boolean.parseBoolean(timeSeriesBatchProcessing);
        else this.timeSeriesBatchProcessing = false;

    }

    /**
     * Never null, because the constructor stores false when the key is absent.
     */
    public Boolean getTimeSeriesBatchProcessing() {
        return timeSeriesBatchProcessing;
    }

    char[] getIllegalChars() {
        return illegalChars;
    }

    char getIllegalCharsReplacement() {
        return illegalCharsReplacement;
    }

    String[] getDoubleNanLabels() {
        return doubleNanLabels;
    }

    Charset getCharset() {
        return charset;
    }

    int getChunkSize() {
        return chunkSize;
    }

    int getBufferSize() {
        return bufferSize;
    }

    int getWorkerNumber() {
        return workerNumber;
    }

    int getIntervalLength() {
        return intervalLength;
    }
    
    boolean withIntervals(){
        return withIntervals;
    }

    String getLogLevel() {
        return logLevel;
    }

    String getPredName() {
        return predName;
    }

    /**
     * Returns the field itself, so changes made through the returned set are seen by this config.
     */
    Set<String> getPassthroughColumns() {
        return passthroughColumns;
    }

    String getModelId() {
        return modelId;
    }

    long getMaxFileSize() {
        return maxFileSize;
    }

    String getForecastPoint() {
        return forecastPoint;
    }

    String getStartTimestamp() {
        return startTimestamp;
    }

    String getEndTimestamp() {
        return endTimestamp;
    }

    String getDateFormat() {
        return dateFormat;
    }

    Boolean isEnabledMlops() {
        return enableMlops;
    }

    Boolean isAgentDisabled() {
        return disableAgent;
    }

    /**
     * Values in directory/batch.properties win, and keys absent there fall back to this instance's
     * properties. If the file sets only chunk.size to 500, the new config has chunk size 500 and
     * every other setting as before. A missing or unreadable file throws IllegalArgumentException.
     */
    BatchProcessingConfig overrideFromDirectory(final String directory) {
        return new BatchProcessingConfig(getPropertiesFromDirectory(properties, directory));
    }

    private String getFullPropertyName(final String propertyName) {
        // For example, chunk.size becomes com.dorralin.predictions.batch.chunk.size.
        return String.format("%s.%s", PROPERTY_PREFIX, propertyName);
    }

    private String getProperty(final String propertyName) {
        return properties.getProperty(getFullPropertyName(propertyName));
    }

    private static Properties getDefaultProperties(final String resourceFolder) {
        // Builds conf/batch.properties for folder conf, or plain batch.properties when the folder
        // is null or empty; the class loader resolves the path, so the file must be on the
        // classpath.
        String propertiesPath = "";

        if (resourceFolder != null && !resourceFolder.isEmpty()) {
            propertiesPath += resourceFolder + "/";
        }
        propertiesPath += BATCH_SCORING_PROPERTIES_FILE_NAME;

        try (final InputStream stream = BatchProcessingConfig.class.getClassLoader()
                .getResourceAsStream(propertiesPath)) {

            Properties defaultProperties = new Properties();
            defaultProperties.load(stream);
            return defaultProperties;
        } catch (IOException ioException) {
            throw new UnsupportedOperationException("Something went wrong");
        }
    }

    private static Properties getPropertiesFromDirectory(
            final Properties propertiesToOverride,
            final String directoryPath) {

        // Properties created with defaults: getProperty checks the loaded file first and then
        // propertiesToOverride, which is not modified. An empty value in the file still counts as
        // set, so it replaces the earlier value, and optional keys then take their built-in
        // defaults.
        Properties resultProperties = new Properties(propertiesToOverride);
        // directoryPath is a filesystem path here, unlike getDefaultProperties, which reads from
        // the classpath.
        File file = new File(directoryPath + "/" + BATCH_SCORING_PROPERTIES_FILE_NAME);

        try (final FileInputStream inputStream = new FileInputStream(file);) {
            resultProperties.load(inputStream);
        } catch (IOException fileNotFoundException) {
            throw new IllegalArgumentException(fileNotFoundException);
        }

        return resultProperties;
    }
}

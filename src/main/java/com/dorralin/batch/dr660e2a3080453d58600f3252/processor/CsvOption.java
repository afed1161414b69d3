/*
 * Defines every command-line option of CSV scoring as an enum constant holding its command-line
 * name, the Java type its value is parsed to and a one-line help text. getCsvOptionsMapping
 * indexes the constants by that command-line name, so a parser can look up an argument such as
 * input=FILE. help renders the same constants as an aligned usage page and skips any the caller
 * excludes. The declared type drives both sides: Boolean options are shown without =<value>, and
 * OptionsParsingUtil sets them to true when they are given bare.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The option names for CSV scoring.
 */
public enum CsvOption {
    /**
     * Constant order is the order in which help lists the options. The type argument must be one
     * that convertStringToObject handles (Boolean, Integer, Long, Double, Character, String or
     * Set); otherwise parsing that option throws UnsupportedOperationException.
     */
    HELP("help", Boolean.class, "Show this screen."),
    INPUT("input", String.class, "Specifies source of data: '-' used to use stdin, or any file path."),
    OUTPUT("output", String.class, "Specifies output source: '-' stdout, any valid file path."),
    ENCODING("encoding", String.class, "Encoding to use during reading/writing."),
    DELIMITER("delimiter", Character.class, "Delimiter of CSV. If value is not provided then delimiter will be automatically detected."),
    PASSTHROUGH_COLUMNS("passthrough_columns", Set.class, "Either list columns to keep as \"column1,column2\" or write \"All\" to keep all of them."),
    CHUNK_SIZE("chunk_size", Integer.class, "Size of chunk to score sequentially."),
    WORKERS_NUMBER("workers_number", Integer.class, "Number of concurrent scoring workers."),
    LOG_LEVEL("log_level", String.class, "Log level to use, to write logs. [OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL]"),
    LOG_FILE("log_file", String.class, "A file to write logs into. WARNING: Logging to console will be disabled if supply this option."),
    PRED_NAME("pred_name", String.class, "Overrides default regression score name. Use it for regression datasets only! It will be ignored for binary and multi-class predictions."),
    BUFFER_SIZE("buffer_size", Integer.class, "Size of buffer for memory management."),
    MODEL_ID("model_id", String.class, "Id of the model to search in classpath."),
    CONFIG("config", String.class, "Path to the config with overrides."),
    FORECAST_POINT("forecast_point", String.class, "Formated date from which to forecast."),
    DATE_FORMAT("date_format", String.class, "Date format to use for output."),
    ENABLE_MLOPS("enable_mlops", Boolean.class, "Initializes MLOps instance for tracking scores."),
    DR_TOKEN("dr_token", String.class, "Token for authorization agent requests for tracking agent."),
    PREDICTIONS_START_DATE("predictions_start_date", String.class, "Timestamp from what to start predictions in ISO 8601 format. e.g 1961-04-01T00:00:00Z"),
    PREDICTIONS_END_DATE("predictions_end_date", String.class, "Timestamp to which to calculate predictions in ISO 8601 format. e.g 1964-10-01T00:00:00Z"),
    WITH_EXPLANATIONS("with_explanations", Boolean.class, "Turns on prediction explanations computations."),
    MAX_CODES("max_codes", Integer.class, "Max number of explanations to compute."),
    THRESHOLD_LOW("threshold_low", Double.class, "Low threshold to consider row for explanation."),
    THRESHOLD_HIGH("threshold_high", Double.class, "High threshold to consider row for explanation."),
    DISABLE_AGENT("disable_agent", Boolean.class, "Used with enable_mlops to allow offline tracking."),
    WITH_INTERVALS("with_intervals", Boolean.class, "Turns on prediction intervals calculations."),
    INTERVAL_LENGTH("interval_length", Integer.class, "Interval length as int value from 1 to 99."),
    FAIL_FAST("fail_fast", Boolean.class, "NB!: Not operational, it is always true."),
    TIME_SERIES_BATCH_PROCESSING("time_series_batch_processing", Boolean.class, "Enables performance optimized processing for time-series models."),
;

    /**
     * Holds the lowercase command-line spelling, which is distinct from Enum.name(); Enum.name()
     * returns the constant name, such as PASSTHROUGH_COLUMNS.
     */
    private final String name;
    private final Class<?> type;
    private final String description;

    CsvOption(String optionName, Class<?> type, String description) {
        this.name = optionName;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a fresh map on each call, keyed by the command-line name, so "chunk_size" finds
     * CHUNK_SIZE while "CHUNK_SIZE" finds nothing. No two constants share a name, so no entry
     * overwrites another.
     */
    public static Map<String, CsvOption> getCsvOptionsMapping() {
        Map<String, CsvOption> result = new HashMap<>();
        for (CsvOption option : CsvOption.values()) {
            result.put(option.name, option);
        }
        return result;
    }

    /**
     * Return the help page. It might exclude certain options.
     * It leaves a whitespace column for description.
     * E.g.
     * |--name=<value>            Description of the option.
     * ||-----------||-----------|
     * ||-leftColumn||
     * |
     * | first column (end)
     *
     * @param jarName        The name of the jar file. It is pasted into the help page.
     * @param leftColumn     The column number for description (start of its whitespace column).
     * @param rightColumn    The number of characters.
     * @param excludeOptions Options to be excluded.
     * @return String Formatted help page.
     */
    public static String help(String jarName, int leftColumn, int rightColumn, CsvOption... excludeOptions) {
        StringBuilder sb = new StringBuilder();
        sb.append("CodeGen CSV Scoring").append(System.getProperty("line.separator"));
        sb.append("Usage:").append(System.getProperty("line.separator"));
        sb.append("  ").append("java -jar ").append(jarName).append(" csv --input=FILE --output=FILE").append(System.getProperty("line.separator"));
        sb.append("  ").append("java -jar ").append(jarName).append(" csv --input=- --output=-").append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("Options:").append(System.getProperty("line.separator"));

        // A set makes repeated excluded options harmless. With no excludeOptions the set is empty
        // and every option is printed.
        HashSet<CsvOption> excludeOptionsSet = new HashSet<>(Arrays.asList(excludeOptions));
        // loop over available options
        for (CsvOption option : CsvOption.values()) {
            if (!excludeOptionsSet.contains(option)) {
                // handle the left column
                sb.append("  ").append("--").append(option.getName());
                // length tracks the printed width of the left column: for input it is 5 + 4 = 9,
                // and it becomes 17 once =<value> is added.
                int length = option.getName().length() + 4; // +'  --'

                // Boolean-typed options are flags and take no value, so their left column is only
                // the dashed name; help gives 8 characters.
                if (!option.getType().equals(Boolean.class)) {
                    sb.append("=").append("<value>");
                    length += 8; // +'=<value>'
                }

                // A left column too wide to leave a two-space gap before leftColumn pushes the
                // description to the next line, and resetting length to 0 then indents it by the
                // full leftColumn. With leftColumn 30, passthrough_columns measures 19 + 4 + 8 =
                // 31 > 28 and wraps, while input at 17 stays on its line.
                if (length > (leftColumn - 2)) {
                    sb.append(System.getProperty("line.separator"));
                    length = 0;
                }

                // The padding makes the description start at leftColumn; for input with leftColumn
                // 30 that is 13 spaces.
                int allign = (leftColumn - length);
                for (int spaceIndex = 0; spaceIndex < allign; spaceIndex++) {
                    sb.append(" ");
                }

                // handle the right column witn description
                sb.append(option.getDescription()).append(System.getProperty("line.separator"));
            }
        }
        return sb.toString();
    }
}

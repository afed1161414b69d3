/*
 * Defines the command-line options of CSV scoring as enum constants, each pairing the key typed
 * after "--" with the Java type its value is converted to and a help text. getCsvOptionsMapping
 * builds the key-to-constant lookup that OptionsParsingUtil uses to recognise arguments, and the
 * declared type tells that parser how to convert the text. help walks the constants in declaration
 * order to print a usage page. The type also shapes the help: Boolean options print without
 * "=<value>" because the parser lets them appear bare.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * CSV specific options set to define how to process CSV and set scoring related options such as
 * number of working threads etc...
 */
public enum CsvOption {

  /**
   * Declaration order is the order help prints the options; the first argument is the key matched
   * after "--", the second the type the value is parsed into.
   */
  HELP("help", Boolean.class,
      "Show this screen."),
  INPUT("input", String.class,
      "Specifies source of data: '-' used to use stdin, or any file path."),
  OUTPUT("output", String.class,
      "Specifies output source: '-' stdout, any valid file path."),
  ENCODING("encoding", String.class,
      "Encoding to use during reading/writing."),
  /**
   * Character.class makes the parser keep only the first character of the value, so
   * "--delimiter=;x" yields ';'.
   */
  DELIMITER("delimiter", Character.class,
      "Delimiter of CSV. If value is not provided then delimiter will be automatically detected."),
  /**
   * Set.class makes the parser split the value on commas into a set of strings, so "a,b" yields
   * {a, b} and "All" a one-element set.
   */
  PASSTHROUGH_COLUMNS("passthrough_columns", Set.class,
      "Either list columns to keep as \"column1,column2\" or write \"All\" to keep all of them."),
  CHUNK_SIZE("chunk_size", Integer.class, "Size of chunk to score sequentially."),
  WORKERS_NUMBER("workers_number", Integer.class, "Number of concurrent scoring workers."),
  LOG_LEVEL("log_level", String.class, "Log level to use, to write logs. [OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL]"),
  LOG_FILE("log_file", String.class, "A file to write logs into. WARNING: Logging to console will"
      + " be disabled if supply this option."),
  FAIL_FAST("fail_fast", Boolean.class, "If any error occurred stop ASAP."),
  PRED_NAME("pred_name", String.class, "Overrides default regression score name. Use it for "
      + "regression datasets only! It will be ignored for binary and multi-class predictions."),
  TIMEOUT("timeout", Long.class, "How long to block reading thread for adding new tasks."),
  BUFFER_SIZE("buffer_size", Integer.class, "Size of buffer for memory management."),
  MODEL_ID("model_id", String.class, "Id of the model to search in classpath."),
  CONFIG("config", String.class, "Path to the config with overrides."),
  FORECAST_POINT("forecast_point", String.class, "Formated date from which to forecast."),
  DATE_FORMAT("date_format", String.class, "Date format to use for output."),
  ENABLE_MLOPS("enable_mlops", Boolean.class, "Initializes MLOps instance for tracking scores."),
  DR_TOKEN("dr_token", String.class, "Token for authorization agent requests for tracking agent."),
  PREDICTIONS_START_DATE("predictions_start_date", String.class,
      "Timestamp from what to start predictions in ISO 8601 format. e.g "
          + "1961-04-01T00:00:00Z"),
  PREDICTIONS_END_DATE("predictions_end_date", String.class,
      "Timestamp to which to calculate predictions in ISO 8601 format. e.g "
          + "1964-10-01T00:00:00Z"),
  WITH_EXPLANATIONS("with_explanations", Boolean.class,
      "Turns on prediction explanations computations."),
  MAX_CODES("max_codes", Integer.class, "Max number of explanations to compute."),
  THRESHOLD_LOW("threshold_low", Double.class,
      "Low threshold to consider row for explanation."),
  THRESHOLD_HIGH("threshold_high", Double.class,
      "High threshold to consider row for explanation."),
  DISABLE_AGENT("disable_agent", Boolean.class,
      "Used with enable_mlops to allow offline tracking."),
  WITH_INTERVALS("with_intervals", Boolean.class, "Turns on prediction intervals calculations."),
  INTERVAL_LENGTH("interval_length", Integer.class, "Interval length as int value from 1 to 99."),
  TIME_SERIES_BATCH_PROCESSING("time_series_batch_processing", Boolean.class,
      "Enables performance optimized processing for time-series models."),
  /**
   * The lone semicolon closes the constant list after the trailing comma, so new constants can be
   * appended without editing the previous line.
   */
  ;


  /**
   * Lower-case key used on the command line, separate from the enum's own name(), which returns
   * the constant identifier such as PASSTHROUGH_COLUMNS.
   */
  private final String name;
  /**
   * Target type for value conversion; Boolean marks a flag that may be given with no value and
   * then reads as true.
   */
  private final Class<?> type;
  private final String description;

  CsvOption(final String optionName, final Class<?> type, String description) {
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
   * Creates map of (option name, CSVOption) pairs.
   * Will be used to easily find requested enum.
   *
   * @return mapping pairs (name, enum)
   */
  public static Map<String, CsvOption> getCsvOptionsMapping() {
    // No two constants share a key, so no entry overwrites another; a new map is built on every
    // call.
    Map<String, CsvOption> result = new HashMap<>();
    for (CsvOption option : values()) {
      result.put(option.name, option);
    }
    return result;
  }

  /**
   * Method used to generate printable helper.
   *
   * @param format jar name shown in the usage lines
   * @param maxStandardIndent indent for option help
   * @param maxLineLength not used
   * @param hidden options to hide from help page
   * @return string pretty printed
   */
  public static String help(final String format, int maxStandardIndent,
                            final int maxLineLength, CsvOption... hidden) {

    final StringBuilder sb = new StringBuilder();

    // Every line ends with the platform line separator read from the system property.
    sb.append("CodeGen CSV Scoring").append(System.getProperty("line.separator"));
    sb.append("Usage:").append(System.getProperty("line.separator"));
    sb.append("  ").append("java -jar ")
        .append(format).append(" csv --input=FILE --output=FILE")
        .append(System.getProperty("line.separator"));

    sb.append("  ").append("java -jar ")
        .append(format).append(" csv --input=- --output=-")
        .append(System.getProperty("line.separator"));
    sb.append(System.getProperty("line.separator"));

    sb.append("Options:").append(System.getProperty("line.separator"));

    // Collecting the hidden options into a set makes duplicates and an empty array harmless.
    HashSet<CsvOption> hiddenOpts = new HashSet<>(Arrays.asList(hidden));

    for (CsvOption option : CsvOption.values()) {

      if (!hiddenOpts.contains(option)) {
        sb.append("  ").append("--").append(option.getName());
        // The 4 counts the two leading spaces plus "--"; for timeout that is 7 + 4 = 11.
        int currentLineLength = option.getName().length() + 4;

        if (!option.getType().equals(Boolean.class)) {
          sb.append("=").append("<value>");
          // 8 is the length of "=<value>", so "  --timeout=<value>" counts 19.
          currentLineLength += 8;
        }

        // If the option text leaves fewer than two spaces before the description column, the
        // description moves to the next line; with maxStandardIndent 20, timeout (19 > 18) wraps
        // while help (8) stays on its line.
        if (currentLineLength > maxStandardIndent - 2) {
          sb.append(System.getProperty("line.separator"));
          currentLineLength = 0;
        }

        // Pads to the description column: help at 8 gets 12 spaces with indent 20, and a wrapped
        // line gets the full indent; a negative result adds no spaces.
        final int allign = maxStandardIndent - currentLineLength;
        for (int spaceIndex = 0; spaceIndex < allign; spaceIndex++) {
          sb.append(" ");
        }
        sb.append(option.getDescription()).append(System.getProperty("line.separator"));
      }
    }
    return sb.toString();
  }
}

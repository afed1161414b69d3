/*
 * Compares records produced at each vertex with expected rows in CSV files, printing a line to
 * standard output for every missing row or mismatched value. isMatching picks the input and output
 * CSV for a vertex from its name prefix, and check scans that file for the matching row. analyze
 * then compares numeric features, string features, the boost column and naive fields, with
 * validateDouble applying a relative tolerance. Without time series, rows are matched by the
 * running position in index, which isMatching advances and setForBatchProcessing can reset. With
 * time series, rows are matched by forecast distance, timestamp and series id, using columns named
 * in the info.json config.
 */
package com.dorralin.debug.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.univocity.parsers.common.IterableResult;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class MismatchTracker {

    /**
     * One tracker per thread: getInstance builds it on a thread's first call, and ignores the path
     * and flag passed on later calls from that same thread.
     */
    private static final ThreadLocal<MismatchTracker> TRACKER = new ThreadLocal<>();

    public synchronized static MismatchTracker getInstance(String path, boolean isTimeSeries) {
        MismatchTracker instance = TRACKER.get();
        if (instance != null) {
            return instance;
        }
        instance = new MismatchTracker(path, isTimeSeries);
        TRACKER.set(instance);
        return instance;
    }

    public static String INPUT_POSTFIX = "_python_input.csv";
    public static String OUTPUT_POSTFIX = "_python_output.csv";
    public static String CONFIG_FILE_NAME = "info.json";

    public final Config config;

    private final String root;
    private final boolean isTimeSeries;
    /**
     * Row position expected for the next record when matching is not by time series. It starts at
     * 0 unless setForBatchProcessing sets it.
     */
    private int index;

    public MismatchTracker(String root, boolean isTimeSeries) {
        this.root = root;
        this.config = initializeConfig(root);
        this.isTimeSeries = isTimeSeries;
    }

    private Config initializeConfig(String path) {
        Gson jsonReader = new GsonBuilder().create();
        // Gson fills the Config fields whose names match the JSON keys. A missing or unreadable
        // info.json becomes a RuntimeException, so construction fails.
        try (FileReader reader = new FileReader(Paths.get(path, CONFIG_FILE_NAME).toFile())) {
            return jsonReader.fromJson(reader, Config.class);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setForBatchProcessing(int shift) {
        this.index = shift;
    }

    public void isMatching(String vertexName, BaseDataStructure inputBsd, BaseDataStructure outputBsd) {
        // The part before the first underscore, lower-cased, picks the files: LR_2 reads
        // lr_python_input.csv and lr_python_output.csv. Vertices with the prefix dp or sdp return
        // early, without advancing the row index.
        String prefix = vertexName.split("_")[0].toLowerCase();
        if (prefix.equals("dp") || prefix.equals("sdp")) {
            return;
        }

        Path inputPath = Paths.get(root, prefix + INPUT_POSTFIX);
        Path outputPath = Paths.get(root, prefix + OUTPUT_POSTFIX);

        check(inputPath, inputBsd, vertexName, "input");
        check(outputPath, outputBsd, vertexName, "output");
        // The next record is matched with the next CSV row when there is no time series.
        incrementRowIndex();
    }

    /**
     * Re-parses the whole file on every call and stops at the first row that isRightRow accepts. A
     * missing row is only printed. Any exception, including a failure to parse a cell value, is
     * rethrown as a RuntimeException.
     */
    public void check(Path path, BaseDataStructure bsd, String vertexName, String inputOrOutput) {
        try (FileReader reader = new FileReader(path.toFile())) {
            CsvParser parser = initializeParser();
            IterableResult<Record, ParsingContext> iterableResult = parser.iterateRecords(reader);
            String[] headers = iterableResult.getContext().headers();

            ResultIterator<Record, ParsingContext> records = iterableResult.iterator();
            int rowIndex = 0;
            boolean validated = false;
            while (records.hasNext()) {
                Record record = records.next();
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                // LinkedHashMap keeps header order, which analyze relies on to pair columns with
                // feature positions.
                record.fillFieldMap(row, headers);

                if (isRightRow(row, bsd, rowIndex)) {
                    analyze(row, rowIndex, bsd, vertexName, inputOrOutput);
                    validated = true;
                    break;
                }

                rowIndex++;
            }

            if (!validated) {
                String date = TimeUtils.toFormat(bsd.timestamp, config.getDateFormat());
                System.out.printf("Row not found %s %s | date=[%s] | fd=[%s] | series_id=[%s]",
                        vertexName, inputOrOutput, date, (int) bsd.forecast_distance, bsd.seriesId);
                System.out.println();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void analyze(Map<String, String> row, int rowIndex, BaseDataStructure bsd,
                         String vertexName, String inputOrOutput) {
        // Numeric features pair column i of the row with d.get(i) until d runs out. An empty cell
        // stands for NaN.
        if (bsd.d != null && bsd.d.size() > 0) {
            int horizontalIndex = 0;
            for (String column : row.keySet()) {
                if (horizontalIndex >= bsd.d.size()) {
                    break;
                }

                String value = row.get(column);
                if (value.isEmpty()) {
                    value = "NaN";
                }

                double expected = Double.parseDouble(value);
                double actual = bsd.d.get(horizontalIndex);

                validateDouble(expected, actual, column, rowIndex, bsd, vertexName, inputOrOutput);

                horizontalIndex++;
            }
        }

        // String features are also paired starting from the first column, and are compared
        // exactly, since the parser does not trim values.
        if (bsd.s != null && bsd.s.length > 0) {
            int horizontalIndex = 0;
            for (String column : row.keySet()) {
                if (horizontalIndex >= bsd.s.length) {
                    break;
                }

                String expected = row.get(column);
                String actual = bsd.s[horizontalIndex];

                boolean isValid = expected.equals(actual);
                if (!isValid) {
                    String date = TimeUtils.toFormat(bsd.timestamp, config.getDateFormat());
                    System.out.printf("Mismatch %s %s | row_index=[%d] | date=[%s] | fd=[%s] | series_id=[%s] | feature=[%s] | expecte=[%s] | actual=[%s]",
                            vertexName, inputOrOutput, rowIndex, date, (int) bsd.forecast_distance, bsd.seriesId,
                            column, expected, actual);
                    System.out.println();
                }

                horizontalIndex++;
            }
        }

        // The boost value is checked whenever the row has the configured column, whatever features
        // were compared before it.
        if (row.containsKey(config.predictionToBoostColumn)) {
            String boostValue = row.get(config.predictionToBoostColumn);
            double expected = Double.parseDouble(boostValue.isEmpty() ? "NaN" : boostValue);
            double actual = bsd.predictions_to_boost;
            validateDouble(expected, actual, config.predictionToBoostColumn, rowIndex, bsd, vertexName, inputOrOutput);
        }

        if (config.naiveFields == null || config.naiveFields.isEmpty()) {
            return;
        }

        for (String column : config.naiveFields.keySet()) {
            String value = row.get(column);
            // A naive field missing from the row gives null here and is skipped.
            if (value == null) {
                continue;
            }
            if (value.isEmpty()) {
                value = "NaN";
            }
            double expected = Double.parseDouble(value);
            // The config value for the column is the key used to look up the actual value in
            // naive_prediction.
            double actual = bsd.naive_prediction.get(config.naiveFields.get(column));

            validateDouble(expected, actual, column, rowIndex, bsd, vertexName, inputOrOutput);
        }
    }

    private void validateDouble(double expected, double actual, String column, int rowIndex, BaseDataStructure bsd,
                               String vertexName, String inputOrOutput) {
        boolean isValid;
        // NaN matches only NaN.
        if (Double.isNaN(expected) || Double.isNaN(actual)) {
            isValid = Double.isNaN(expected) && Double.isNaN(actual);
        }
        else {
            // An absolute floor plus relative slack on actual: for actual 100 the limit is
            // 0.010001, so 100.005 passes and 100.02 fails. For actual 0, only 1e-6 is allowed.
            isValid = Math.abs(expected - actual) < 1e-6 + 1e-4 * Math.abs(actual);
        }
        if (!isValid) {
            String date = TimeUtils.toFormat(bsd.timestamp, config.getDateFormat());
            System.out.printf("Mismatch %s %s | row_index=[%d] | date=[%s] | fd=[%s] | series_id=[%s] | feature=[%s] | expecte=[%s] | actual=[%s]",
                    vertexName, inputOrOutput, rowIndex, date, (int) bsd.forecast_distance, bsd.seriesId,
                    column, expected, actual);
            System.out.println();
        }
    }

    private CsvParser initializeParser() {
        CsvParserSettings settings = new CsvParserSettings();
        settings.detectFormatAutomatically();
        // The first row becomes the header, which check reads back through headers().
        settings.setHeaderExtractionEnabled(true);
        // -1 removes the per-column length limit.
        settings.setMaxCharsPerColumn(-1);
        // Empty cells become empty strings instead of null, which the isEmpty checks in analyze
        // depend on.
        settings.setNullValue("");
        settings.setMaxColumns(20000);
        settings.trimValues(false);

        return new CsvParser(settings);
    }

    private void incrementRowIndex() {
        index++;
    }

    private boolean isRightRow(Map<String, String> row, BaseDataStructure bsd, int rowIndex) {
        // Without time series only the row position counts, so rowIndex must equal index.
        if (!isTimeSeries) {
            return rowIndex == index;
        }

        // Date and forecast distance cells are parsed as doubles and truncated, so 3.0 reads as 3.
        // A column missing from the row yields null, and parseDouble then throws.
        long rowDrTimstamp = (long) Double.parseDouble(row.get(config.dateColumn));
        int rowForecastDistance = (int) Double.parseDouble(row.get(config.forecastDistanceColumn));
        String seriesId = row.get(config.seriesIdColumn);

        if (rowForecastDistance != bsd.forecast_distance) {
            return false;
        }
        // Compared in DorraLin time units, after converting with the Java form of the Python date
        // format.
        long drTimestamp = TimeUtils.toDorraLinUnits(bsd.timestamp, config.getDateFormat());
        if (rowDrTimstamp != drTimestamp) {
            return false;
        }

        // A record without a series id matches any row that passed the earlier checks.
        if (bsd.seriesId != null) {
            return bsd.seriesId.equals(seriesId);
        }

        return true;
    }

    /**
     * Filled from info.json by Gson. dateFormat is stored in Python style and converted on each
     * getDateFormat call.
     */
    class Config {
        String dateFormat;
        String dateColumn;
        String seriesIdColumn;
        String forecastDistanceColumn;
        String predictionToBoostColumn;
        Map<String, String> naiveFields;

        String getDateFormat() {
            return TimeUtils.pythonFormatToJava(dateFormat);
        }
    }
}

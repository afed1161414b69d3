/*
 * Reads delimited text into ordered column-to-value maps, one per row, taking the first row as
 * headers. The constructor peeks ahead to fix the line separator, builds the parser, rejects
 * duplicate header labels and prepares the header index map. After that, hasNext and next stream
 * records from the parser's iterator. The parser keeps surrounding quotes, and they are stripped
 * here from both header labels and values.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.io;

import com.univocity.parsers.common.IterableResult;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Class to read line-by-line CSV files.
 */
class CsvReader implements IReader {
    private final ResultIterator<Record, ParsingContext> records;
    private final String[] headerLabels;
    private final Map<String, Integer> headerMap;

   /**
    * Constructor to create {@link CsvReader} object.
    * @param reader The source object.
    * @param csvDelimiter The CSV cell delimiter.
    */
    CsvReader(Reader reader, Character csvDelimiter) {
        // Buffering is needed so tryToDetectLineSeparator can mark and reset the stream before the
        // parser reads it.
        BufferedReader bufferedReader = new BufferedReader(reader);
        CsvParser csvParser = buildCsvParser(csvDelimiter, bufferedReader);
        IterableResult<Record, ParsingContext> iterableResult = csvParser.iterateRecords(bufferedReader);
        String[] headerLabels = iterableResult.getContext().parsedHeaders();
        this.validatedHeaders(headerLabels);
        this.headerLabels = headerLabels;
        this.records = iterableResult.iterator();
        this.headerMap = buildHeaderMap(headerLabels);
    }

    private static CsvParser buildCsvParser(Character csvDelimiter,
                                            BufferedReader bufferedReader) {
        CsvParserSettings settings = new CsvParserSettings();
        // With no delimiter given, the parser guesses the format from the input; otherwise
        // detection is limited to the given character.
        if (csvDelimiter == null) {
            settings.detectFormatAutomatically();
        } else {
            settings.detectFormatAutomatically(csvDelimiter.charValue());
        }
        settings.setHeaderExtractionEnabled(true);
        settings.setMaxCharsPerColumn(-1);
        // Empty cells are read as empty strings rather than null.
        settings.setNullValue("");
        settings.setMaxColumns(20000);
        settings.trimValues(false);
        // Quotes stay in the parsed text and are removed later by removeQuotes.
        settings.setKeepQuotes(true);
        // When a separator is found, automatic line-separator detection is turned off and that
        // separator is fixed instead.
        tryToDetectLineSeparator(bufferedReader).ifPresent(lineSeparator -> {
            settings.setLineSeparatorDetectionEnabled(false);
            settings.getFormat().setLineSeparator(lineSeparator);
        });
        return new CsvParser(settings);
    }

    private static Optional<String> tryToDetectLineSeparator(BufferedReader reader) {
        try {
            // Peeks at up to 4096 chars and resets, so the parser still starts at the beginning.
            // On empty input read returns -1, the loop is skipped and auto-detection stays on.
            reader.mark(4096);
            char[] chars = new char[4096];
            int charCount = reader.read(chars);
            reader.reset();
            final Set<String> lineEndings = new LinkedHashSet<>();
            for (int i = 0; i < charCount; i++) {
                if (chars[i] == '\r' && i + 1 < charCount && chars[i + 1] == '\n') {
                    lineEndings.add("\r\n");
                    i += 1;
                } else if ((chars[i] == '\r' && i < charCount - 1) || chars[i] == '\n') {
                    lineEndings.add(String.valueOf(chars[i]));
                }
            }
            if (lineEndings.size() == 1) {
                return Optional.of(lineEndings.iterator().next());
            }
            // With mixed endings the one met first, normally the header's, wins: quoted cells may
            // hold other line breaks.
            return lineEndings.stream().findFirst();
        } catch (IOException ignore){
            // A read failure leaves the separator to the parser's own detection.
            return Optional.empty();
        }
    }

    private static void validatedHeaders(String[] headers) {
        Set<String> uniqueHeaders = new HashSet<>(headers.length);
        for (String header : headers) {
            // Labels are compared as parsed, before quotes are stripped.
            if (uniqueHeaders.contains(header)) {
                throw new IllegalArgumentException("Csv file contains duplicated headers.");
            }
            uniqueHeaders.add(header);
        }
    }

    private static Map<String, Integer> buildHeaderMap(String[] headerLabels) {
        Map<String, Integer> headerMap = new LinkedHashMap<>();
        for (int i = 0; i < headerLabels.length; i++) {
            // Maps each unquoted label to its column position, in file order.
            headerMap.put(removeQuotes(headerLabels[i]), i);
        }
        return headerMap;
    }

    /**
     * Check whether another row is available.
     */
    @Override
    public boolean hasNext() {
        return this.records.hasNext();
    }

    /**
     * Go line-by-line with the CSV files' strings.
     */
    @Override
    public LinkedHashMap<String, ?> next() {
        Record record = this.records.next();
        // A short row yields a map with fewer keys, and cells beyond the header count are dropped.
        final int recordSize = Math.min(record.getValues().length, headerLabels.length);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(headerLabels.length);
        for (int columnIndex = 0; columnIndex < recordSize; columnIndex++) {
            String columnName = headerLabels[columnIndex];
            String columnValue = record.getString(columnName);
            result.put(removeQuotes(columnName), removeQuotes(columnValue));
        }
        return result;
    }

    private static String removeQuotes(String value) {
        // Drops a leading quote, then the trailing one if present, otherwise the next quote
        // inside: "a" becomes a, and "a"b becomes ab.
        if (value.startsWith("\"")) {
            value = value.replaceFirst("\"", "");
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            } else {
                value = value.replaceFirst("\"", "");
            }
        }
        return value;
    }

    /**
     * Removal does nothing; rows are only read forward.
     */
    @Override
    public void remove() {
        //do nothing
    }

    /**
     * Get schema.
     * The schema is a map of String,Integer pairs representing a column label and its index.
     */
    @Override
    public Map<String, Integer> getSchema() {
        return headerMap;
    }
}

package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.callback;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.univocity.parsers.csv.Csv;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

/**
 * Class to handle callback messages and writes them to the {@code OutputStream}.
 */
class OutputStreamCallback implements ICallback {

    private final CsvWriter csvWriter;
    private int processedChunks;

   /**
    * Constructor to create {@link OutputStreamCallback} object.
    * @param outputStream The stream to write to.
    * @param csvDelimiter The csv delimiter.
    * @param encoding Charset to encode scalar-values with.
    */
    protected OutputStreamCallback(OutputStream outputStream,
                                   Character csvDelimiter,
                                   Charset encoding) {
        CsvWriterSettings settings = Csv.writeExcel();
        if (csvDelimiter != null) {
            settings.getFormat().setDelimiter(csvDelimiter.charValue());
        }
        // -1 removes the per-column length limit so long values are not rejected.
        settings.setMaxCharsPerColumn(-1);
        settings.setMaxColumns(20000);
        csvWriter = new CsvWriter(outputStream, encoding, settings);
        processedChunks = 0;
    }

    @Override
    public void callback(Message message) {
        // Headers come from the keys of the first row of the first message; that message must have
        // at least one output row, otherwise get(0) throws. Later rows are written by value order
        // only, so they must keep the same key order as that first row.
        if (processedChunks == 0) {
            LinkedHashMap<String, ?> row = message.getOutput().get(0);
            String[] headers = retrieveHeaders(row);
            csvWriter.writeHeaders(headers);
        }
        for (LinkedHashMap<String, ?> scalarValues : message.getOutput()) {
            csvWriter.writeRow(scalarValues.values());
        }
        // Flushing per message makes each chunk visible in the stream as soon as it is handled.
        csvWriter.flush();
        processedChunks++;
    }

    /**
     * Getting headers to start writing predictions.
     */
    protected String[] retrieveHeaders(LinkedHashMap<String, ?> scalarValues) {
        return scalarValues.keySet().toArray(new String[]{});
    }
}

package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.io;

import java.io.Reader;

public class ReaderFactory {

   /**
    * Build CSV reader.
    * @param reader   The source object.
    * @param csvDelimiter The CSV cell delimiter.
    * @return   The CSV reader.
    */
    public IReader getCsvReader(Reader reader, Character csvDelimiter) {
        // A null delimiter makes the reader detect it from the data.
        return new CsvReader(reader, csvDelimiter);
    }
}

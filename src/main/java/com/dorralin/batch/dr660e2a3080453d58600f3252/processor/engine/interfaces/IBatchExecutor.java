package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Class to handle batch processing.
 */
public interface IBatchExecutor {

   /**
    * Method gets a chunk (CSV row bundle) at input and calls the callback method to handle
    * the chunk and write it to the target destination.
    *
    * @param inputIterator Iterator on the input CSV file.
    * @param callback The callback method with the OutputStream.
    * @throws Exception Various exceptions such as validation or DR internal failures.
    */
    void execute(final Iterator<LinkedHashMap<String, ?>> inputIterator,
                 final ICallback callback) throws Exception;
}

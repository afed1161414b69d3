package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.callback;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;

import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Factory to build {@link ICallback}.
 */
public class CallbackFactory {

   /**
    * Build stream callback.
    * @param outputStream   The stream callback writes its predictions into.
    * @param csvDelimiter   The special symbol to separate scalar-values at predictions row.
    * @param encoding   The charset with which the scalar-values
    *                  are represented with the stream callback.
    * @return   The stream callback.
    */
    public ICallback getStreamCallback(final OutputStream outputStream,
                                       final Character csvDelimiter,
                                       final Charset encoding) {
        // A null delimiter keeps the Excel default comma inside the callback.
        return new OutputStreamCallback(outputStream, csvDelimiter, encoding);
    }
}

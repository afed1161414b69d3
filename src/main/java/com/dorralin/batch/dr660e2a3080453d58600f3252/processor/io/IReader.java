package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.io;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Iterates input rows as ordered column-to-value maps.
 */
public interface IReader extends Iterator<LinkedHashMap<String, ?>> {
    /**
     * Get the schema - map column name and column index in row.
     */
    Map<String, Integer> getSchema();
}

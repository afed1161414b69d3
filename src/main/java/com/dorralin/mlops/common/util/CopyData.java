package com.dorralin.mlops.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies of caller data, so later changes by the caller do not reach a report and NaN removal
 * can remove rows from the copies.
 */
public class CopyData {
    /**
     * Returns a mutable copy of the list, or null for null.
     */
    public static <T> List<T> listCopy(List<T> list) {
        // Shallow copy: the elements themselves are shared with the caller's list.
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * Returns a copy of the map whose value lists are mutable copies, or null for null. The key
     * order is kept.
     */
    public static Map<String, List<Object>> mapCopy(Map<String, List<Object>> map) {
        if (map == null) {
            return null;
        }
        // LinkedHashMap keeps the source's iteration order. A null value list stays null through
        // listCopy.
        Map<String, List<Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
            copy.put(entry.getKey(), listCopy(entry.getValue()));
        }
        return copy;
    }
}

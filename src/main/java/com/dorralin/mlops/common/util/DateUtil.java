package com.dorralin.mlops.common.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

public class DateUtil {
    /**
     * The current time as ISO-8601 text in UTC, e.g. "2024-05-01T12:30:00.123Z".
     */
    public static String currentDate() {
        // The fraction has zero, three, six or nine digits as needed.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now());
    }
}

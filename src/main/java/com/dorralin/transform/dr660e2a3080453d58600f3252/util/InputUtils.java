/*
 * Cleans raw tabular input. It recognizes a fixed set of missing-value tokens, parses numbers with
 * a fallback value, and turns column headers into sanitized, unique names. getDRColumnNames
 * sanitizes each header with getSanitizedColumnName and keeps a set of names already taken,
 * resolving clashes with numbered suffixes.
 */
package com.dorralin.transform.dr660e2a3080453d58600f3252.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class InputUtils {

    /**
     * Tokens match exactly and are case-sensitive, so "Null" is not a null token; a single space
     * counts, while the empty string is handled in stringToDouble.
     */
    private static final String[] NULL_VALUES = new String[] {
        "null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf",
        "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL",
        "NaN", "nan", " ", "None"
    };

    private static final Set<String> NULL_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(NULL_VALUES)));

    /**
     * Matches hyphen, dollar, dot, braces, double quote, newline and carriage return; each is
     * replaced by an underscore.
     */
    private static final Pattern INVALID_COLUMN_PATTERN = Pattern.compile("[\\-$.{}\"\n\r]");

    private static final String EMPTY_COLUMN_NAME = "_blank";

    public static boolean isNull(String v) {
        return NULL_SET.contains(v);
    }

    public static double stringToDouble(String v) {
        return stringToDouble(v, Double.NaN);
    }

    public static double stringToDouble(String v, double replacement) {
        // Null, empty, null-token and unparseable strings all return the replacement, so "abc"
        // gives NaN through the one-argument overload.
        if (v != null && !v.isEmpty() && !isNull(v)) {
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return replacement;
            }
        }
        return replacement;
    }

    public static String getSanitizedColumnName(String name) {
        // A null name throws NullPointerException; trimming happens after replacement, so "a.b "
        // becomes "a_b".
        if (name.isEmpty()) {
            return EMPTY_COLUMN_NAME;
        }
        return INVALID_COLUMN_PATTERN.matcher(name).replaceAll("_").trim();
    }

    public static String[] getDRColumnNames(String[] columns) {
        List<String> drColumnNames = new ArrayList<>();

        // The set is seeded with every original header, so a renamed column cannot take a name
        // that appears later. For ["a.b", "a_b"], "a.b" becomes "a_b_1" and "a_b" is kept.
        // Unchanged names are never checked and stay as given.
        Set<String> usedColumnNames = new HashSet<>(Arrays.asList(columns));

        for(String c : columns) {
            String sanitized = getSanitizedColumnName(c);

            if (!sanitized.equals(c)) {
                if (usedColumnNames.contains(sanitized)) {
                    final String resolvePrefix;
                    int collisionId = 0;
                    // A trailing underscore is reused, so "a." becomes "a_", then "a_1".
                    if (sanitized.charAt(sanitized.length() - 1) == '_') {
                        resolvePrefix = sanitized;
                    } else {
                        resolvePrefix = sanitized + "_";
                    }
                    // find the first free numbered suffix
                    while(usedColumnNames.contains(resolvePrefix + ++collisionId));
                    sanitized = resolvePrefix + collisionId;
                }
            }
            // Recording the chosen name makes later columns skip it.
            usedColumnNames.add(sanitized);
            drColumnNames.add(sanitized);
        }
        return drColumnNames.toArray(new String[0]);
    }
}

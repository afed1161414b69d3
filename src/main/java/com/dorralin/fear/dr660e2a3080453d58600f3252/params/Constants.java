/*
 * Holds string keys, each the snake_case name of a parameter. Code that reads parameter maps can
 * refer to one shared constant instead of repeating the literal.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

public class Constants {
    public static String MATCHING_SEASON = "matching_season";
    public static String LOG_TRANSFORM = "log_transform";
    public static String METHOD = "method";
    public static String EXCLUDE_UNCOMMON_EVENTS = "exclude_uncommon_events";
    public static String REMOVE_UNCOMMON_EVENTS = "remove_uncommon_events";
    public static String HOUR_OF_WEEK_WEIGHTS = "hour_of_week_weights";
    public static String REPLACEMENT = "replacement";
    public static String TARGET_SCALING = "target_scaling";
    public static String DATE_ATTR = "date_attr";
    public static String K = "k";
    public static String REMOVE_SPECIAL_EVENTS = "remove_special_events";
    public static String HANDLE_END_OF_MONTH = "handle_end_of_month";
    public static String EXTRACT_FLAGS = "extract_flags";
    public static String SHORT_PERIOD = "short_period";
    public static String LONG_PERIOD = "long_period";
    public static String TOLERANCE = "tolerance";
    public static String PERIOD = "period";
    public static String COMPARED_LABEL = "compared_label";
    public static String FIRST_SEASONAL_REPLACEMENT = "first_seasonal_replacement";
    public static String MOST_FREQUENT_SCHEME = "most_frequent_scheme";
    public static String TIME_UNIT = "time_unit";
    public static String N = "N";
    public static String AGGREGATION = "aggregation";
    public static String GROUP_BY_COLUMN = "group_by_column";
    public static String INFLATED_VALUES = "inflated_values";
    public static String CYCLE = "cycle";
    public static String WINDOW = "window";
}

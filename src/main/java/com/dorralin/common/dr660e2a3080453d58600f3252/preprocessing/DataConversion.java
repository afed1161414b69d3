package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.transform.dr660e2a3080453d58600f3252.util.InputUtils;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the text of typed columns (dates, percentages, lengths, currencies, numbers) to
 * doubles. A missing or unreadable value gives NaN.
 */
public final class DataConversion {

    /**
     * Matches a Java date pattern with time fields and no date field, such as "HH:mm:ss".
     */
    public static final Pattern TIME_ONLY_PATTERN = Pattern.compile("^[^GyYuMLdDEFwW]*[HhKkms][^GyYuMLdDEFwW]*$");

    /**
     * Feet and inches, e.g. 5'10", 5' 10", 6' or 10".
     */
    private static final Pattern LENGTH_PATTERN =
        Pattern.compile("^\\s*(?:(-?\\d+(?:\\.\\d*)?)\\s*')?\\s*(?:(-?\\d+(?:\\.\\d*)?)\\s*\")?\\s*$");

    /**
     * Holds only static converters, so no instance is ever made.
     */
    private DataConversion() {
    }

    private static boolean isMissing(String value) {
        // Null and "" count as missing before the marker check, so no parser ever sees them.
        return value == null || value.isEmpty() || InputUtils.isNull(value);
    }

    /**
     * Parses date with the Java pattern format in UTC and returns it in the units of
     * {@link TimeUtils#toDorraLinUnits}: days with 0001-01-01 as day 1 for date formats, seconds for
     * formats with minutes or time only, milliseconds for formats with ".S".
     */
    public static double convertDate(String date, String format) {
        if (isMissing(date)) {
            return Double.NaN;
        }
        try {
            // Only ParseException maps to NaN; any other exception from the parser reaches the
            // caller.
            long milliseconds = VertexHelper.get_date_parser(TimeUtils.getCallendar(), format, date).parse(date).getTime();
            return TimeUtils.toDorraLinUnits(milliseconds, format);
        } catch (ParseException e) {
            return Double.NaN;
        }
    }

    /**
     * A number, or NaN for the missing-value markers and for text that is not a number.
     */
    public static double convertNonstandardNa(String value) {
        return InputUtils.stringToDouble(value);
    }

    /**
     * "45%" or "45 %" gives 45.0.
     */
    public static double convertPercentage(String value) {
        if (isMissing(value)) {
            return Double.NaN;
        }
        // Only one trailing "%" is removed, after trimming, so "45 % " gives 45.0; a leading "%"
        // stays and goes to the number parser as is.
        return InputUtils.stringToDouble(value.trim().replaceFirst("%$", ""));
    }

    /**
     * A length in feet and inches, in inches: 5'10" gives 70.0. A plain number is taken as is.
     */
    public static double convertLength(String value) {
        if (isMissing(value)) {
            return Double.NaN;
        }
        Matcher matcher = LENGTH_PATTERN.matcher(value);
        // A string of only spaces matches with both groups empty, so it takes the plain-number
        // path just as "70" does.
        if (!matcher.matches() || (matcher.group(1) == null && matcher.group(2) == null)) {
            return InputUtils.stringToDouble(value);
        }
        double feet = matcher.group(1) == null ? 0 : Double.parseDouble(matcher.group(1));
        double inches = matcher.group(2) == null ? 0 : Double.parseDouble(matcher.group(2));
        // Each part keeps its own sign: 5'10" gives 60 + 10 = 70, and -5'10" gives -60 + 10 = -50.
        return feet * 12 + inches;
    }

    /**
     * A currency amount with "," grouping thousands and "." before the cents, e.g. "$1,234.56".
     */
    public static double convertCurrency(String value) {
        return convertCurrency(value, '.');
    }

    /**
     * No cents: "." and "," only group thousands, e.g. "¥1.234" gives 1234.
     */
    public static double convertCurrencyNoCents(String value, String format) {
        // With no cents separator both "." and "," are dropped, so "1.234,56" gives 123456.
        return convertCurrency(value, null);
    }

    /**
     * "." before the cents, e.g. "$1,234.56" gives 1234.56.
     */
    public static double convertCurrencyCentsPeriod(String value, String format) {
        return convertCurrency(value, '.');
    }

    /**
     * "," before the cents, e.g. "€1.234,56" gives 1234.56.
     */
    public static double convertCurrencyCentsComma(String value, String format) {
        return convertCurrency(value, ',');
    }

    /**
     * Keeps the digits and the minus sign, reads the cents separator as the decimal point and drops
     * everything else (symbol, spaces, thousands separators).
     */
    private static double convertCurrency(String value, Character centsSeparator) {
        if (isMissing(value)) {
            return Double.NaN;
        }
        StringBuilder number = new StringBuilder();
        for (char c : value.toCharArray()) {
            // A "-" is kept wherever it appears in the text, so "-$5" gives -5.
            if (Character.isDigit(c) || c == '-') {
                number.append(c);
            } else if (centsSeparator != null && c == centsSeparator) {
                number.append('.');
            }
        }
        return InputUtils.stringToDouble(number.toString());
    }
}

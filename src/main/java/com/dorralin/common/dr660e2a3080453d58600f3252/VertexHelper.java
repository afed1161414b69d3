package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the vertices: link functions, vector operations, date parsers and the
 * readers of primitive arrays from parameter streams.
 */
public final class VertexHelper {

    /**
     * One shared instance, since PythonCalendar caches its calendars by time zone.
     */
    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Two-digit years follow Python's %y: 69 to 99 are 1969 to 1999, 00 to 68 are 2000 to 2068.
     */
    private static final long TWO_DIGIT_YEAR_START = -31536000000L; // 1969-01-01T00:00:00Z

    private VertexHelper() {
    }

    public static double logistic(double x) {
        return 1.0 / (1.0 + StrictMath.exp(-x));
    }

    /**
     * Gives -Infinity for 0 and +Infinity for 1.
     */
    public static double logit(double p) {
        // p outside [0, 1] gives NaN.
        return StrictMath.log(p / (1.0 - p));
    }

    /**
     * logit of p clipped into [1e-6, 1 - 1e-6] (the bounds XLModeler clamps with), so 0 and 1 give
     * finite margins of about -13.8 and 13.8.
     */
    public static double clipped_logit(double p) {
        final double eps = 1e-6;
        // NaN stays NaN, because Math.max and Math.min return NaN for a NaN argument.
        return logit(Math.min(Math.max(p, eps), 1.0 - eps));
    }

    /**
     * Scales the values to sum to 1 (the input is left unchanged).
     */
    public static double[] normalize(double[] values) {
        // Values summing to 0 give NaN or infinite entries. An empty input gives an empty result.
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] / sum;
        }
        return result;
    }

    /**
     * exp(v - max) scaled to sum to 1; subtracting the maximum keeps exp from overflowing.
     */
    public static double[] softmax(double[] values) {
        // An empty input gives an empty result. A +Infinity value makes every v - max NaN.
        double max = Double.NEGATIVE_INFINITY;
        for (double v : values) {
            max = Math.max(max, v);
        }
        double[] result = new double[values.length];
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            result[i] = StrictMath.exp(values[i] - max);
            sum += result[i];
        }
        for (int i = 0; i < values.length; i++) {
            result[i] /= sum;
        }
        return result;
    }

    /**
     * Distance between two vectors of the same length, squared if asked; rounded to float in
     * single precision.
     */
    public static double euclideanDistance(DoubleArray a, DoubleArray b, boolean singlePrecision, boolean squared) {
        double sum = 0;
        // Runs over a's length only, so b must have at least as many values.
        for (int i = 0; i < a.numCols(); i++) {
            double diff = a.get(i) - b.get(i);
            sum += diff * diff;
        }
        double result = squared ? sum : Math.sqrt(sum);
        // The float result is widened back to double, so it keeps float precision.
        return singlePrecision ? (float) result : result;
    }

    /**
     * In place, as numpy's nan_to_num: NaN becomes replacement, and +/-Infinity the largest finite
     * value of the precision in use.
     */
    public static void nan_to_num(DoubleArray d, double replacement, boolean singlePrecision) {
        // In single precision, infinities become about ±3.4e38, which is Float.MAX_VALUE, held as
        // a double.
        final double max = singlePrecision ? Float.MAX_VALUE : Double.MAX_VALUE;
        d.replaceData(v -> {
            if (Double.isNaN(v)) {
                return replacement;
            }
            if (Double.isInfinite(v)) {
                return v > 0 ? max : -max;
            }
            return v;
        });
    }

    /**
     * Copies qty values src[srcStart + k] to dest[destStart + k]. When either side is single
     * precision the values are rounded to float.
     */
    public static void vec_copy(DoubleArray src, int srcStart, DoubleArray dest, int destStart, int qty,
                                boolean srcSinglePrecision, boolean destSinglePrecision) {
        final boolean single = srcSinglePrecision || destSinglePrecision;
        for (int k = 0; k < qty; k++) {
            double value = src.get(srcStart + k);
            dest.set(destStart + k, single ? (float) value : value);
        }
    }

    /**
     * Parser and formatter for the Java pattern format, working in the calendar's zone, Locale.US.
     * Parsing stays lenient, which DateFeature relies on for fractions of more than 3 digits. The
     * timestamp to be parsed is not needed to build it; "" may be passed.
     */
    public static SimpleDateFormat get_date_parser(Calendar calendar, String format, String timestamp) {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        parser.setCalendar(calendar);
        // With the start at 1969-01-01, "68" parses as 2068 and "69" as 1969.
        parser.set2DigitYearStart(new java.util.Date(TWO_DIGIT_YEAR_START));
        return parser;
    }

    /*
     * Array readers. With len -1 an int count comes first in the stream; with len >= 0 exactly len
     * values follow and no count is read.
     */

    public static int[] readIntArray(DataInputStream dis, int len) throws IOException {
        // A negative count read from the stream throws NegativeArraySizeException. A stream ending
        // early throws EOFException.
        int[] result = new int[len < 0 ? dis.readInt() : len];
        for (int i = 0; i < result.length; i++) {
            result[i] = dis.readInt();
        }
        return result;
    }

    public static long[] readLongArray(DataInputStream dis, int len) throws IOException {
        long[] result = new long[len < 0 ? dis.readInt() : len];
        for (int i = 0; i < result.length; i++) {
            result[i] = dis.readLong();
        }
        return result;
    }

    public static double[] readDoubleArray(DataInputStream dis, int len) throws IOException {
        double[] result = new double[len < 0 ? dis.readInt() : len];
        for (int i = 0; i < result.length; i++) {
            result[i] = dis.readDouble();
        }
        return result;
    }

    public static float[] readFloatArray(DataInputStream dis, int len) throws IOException {
        float[] result = new float[len < 0 ? dis.readInt() : len];
        for (int i = 0; i < result.length; i++) {
            result[i] = dis.readFloat();
        }
        return result;
    }

    public static short[] readShortArray(DataInputStream dis, int len) throws IOException {
        short[] result = new short[len < 0 ? dis.readInt() : len];
        for (int i = 0; i < result.length; i++) {
            result[i] = dis.readShort();
        }
        return result;
    }
}

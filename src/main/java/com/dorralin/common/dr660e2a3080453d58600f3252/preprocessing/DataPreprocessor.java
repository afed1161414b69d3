package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.TransformationEnum;

/**
 * Preprocessing of a DP vertex that is not named SDP. It turns the raw row into the model input in
 * three steps, each driven by its own parameter stream: data conversions turn input strings into
 * numbers, feature transformations derive new values, and feature assignments place values into
 * the output.
 * <p/>
 * Each row is seen as a list of values, every value having a number and a text:
 * <ul>
 *   <li>0 .. nd-1: the input doubles {@code in.d} (text: NaN is "", whole numbers have no
 *   fraction);</li>
 *   <li>nd .. nd+ns-1: the input strings {@code in.s} (number: the converted value, NaN without a
 *   conversion; text: the raw string, null read as "");</li>
 *   <li>nd+ns .. : the derived features, in stream order.</li>
 * </ul>
 * <p/>
 * Stream layouts (big-endian, strings as int UTF-8 length + bytes), each starting with the
 * serialVersionUID long 1:
 * <pre>
 * data_conversions:        long 1; int ns; ns x (string code [, string format if code is "D"])
 *     one entry per input string column. Codes: "" none, "N" non-standard NA, "D" date with its
 *     Java date pattern (the number is in DR units, e.g. the day ordinal for a date-only pattern),
 *     "P" percentage, "L" length, "$" currency, "$__" no cents, "$__." cents after a period,
 *     "$__," cents after a comma. Missing or unreadable text converts to NaN.
 * feature_transformations: long 1; int m; m x (int kind, int first, int second, string arg)
 *     kind 997: date duration, date(first) - date(second) in the DRTimeUnit named by arg (floored
 *              for DAY); both must be date-converted strings; NaN when either is missing.
 *     kind 850: interaction, text(first) + arg + text(second); its number is NaN.
 * feature_assignments:     long 1; int numDouble; numDouble x int value index;
 *                                  int numString; numString x int value index
 *     out.d[k] takes the number of the k-th double index, out.s[k] the text of the k-th string
 *     index.
 * </pre>
 */
public class DataPreprocessor extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private String[] conversions;
    /**
     * This array has the same indices as conversions and holds a format only for "D" entries; the
     * other entries stay null, and duration reads its formats from here.
     */
    private String[] dateFormats;
    private int[] kinds;
    private int[] firsts;
    private int[] seconds;
    private String[] args;
    private int[] doubleAssignments;
    private int[] stringAssignments;

    public DataPreprocessor(DRDataInputStream dataConversions, DRDataInputStream featureTransformations,
                            DRDataInputStream featureAssignments) throws Exception {
        // The three streams are read independently, and each one checks its own serialVersionUID
        // of 1.
        readParameters(dataConversions);
        readFeatureTransformations(featureTransformations);
        readFeatureAssignments(featureAssignments);
    }

    /**
     * Reads the data conversions stream.
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        int count = dis.readInt();
        conversions = new String[count];
        dateFormats = new String[count];
        for (int i = 0; i < count; i++) {
            conversions[i] = dis.readString();
            // A format string follows only a "D" code. Reading one for any other code would shift
            // every later entry in the stream.
            if ("D".equals(conversions[i])) {
                dateFormats[i] = dis.readString();
            }
        }
    }

    private void readFeatureTransformations(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        int count = dis.readInt();
        kinds = new int[count];
        firsts = new int[count];
        seconds = new int[count];
        args = new String[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = dis.readInt();
            firsts[i] = dis.readInt();
            seconds[i] = dis.readInt();
            args[i] = dis.readString();
        }
    }

    private void readFeatureAssignments(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        doubleAssignments = VertexHelper.readIntArray(dis, -1);
        stringAssignments = VertexHelper.readIntArray(dis, -1);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // A null in.d or in.s counts as zero columns. Every string column still needs an entry in
        // conversions, or conversions[i] is out of bounds.
        int nd = in.d == null ? 0 : in.d.size();
        int ns = in.s == null ? 0 : in.s.length;
        // Derived feature i sits at nd+ns+i. With 3 doubles and 2 strings, the first derived
        // feature is at index 5.
        double[] numbers = new double[nd + ns + kinds.length];
        String[] texts = new String[numbers.length];

        for (int i = 0; i < nd; i++) {
            numbers[i] = in.d.get(i);
            texts[i] = toText(numbers[i]);
        }
        for (int i = 0; i < ns; i++) {
            // Null becomes "" before conversion, so converters and interactions never get null
            // from an input column.
            String raw = in.s[i] == null ? "" : in.s[i];
            numbers[nd + i] = convert(raw, conversions[i], dateFormats[i]);
            texts[nd + i] = raw;
        }
        for (int i = 0; i < kinds.length; i++) {
            int index = nd + ns + i;
            if (kinds[i] == TransformationEnum.DATE_DURATION) {
                // Features are filled in stream order, so first and second may point only at
                // inputs or at earlier features. Later slots still hold 0 and null at this point.
                numbers[index] = duration(numbers, nd, firsts[i], seconds[i], DRTimeUnit.getEnum(args[i]));
                texts[index] = toText(numbers[index]);
            } else if (kinds[i] == TransformationEnum.INTERACTION_FEATURE) {
                numbers[index] = Double.NaN;
                // arg is the separator, so "red", "_" and "large" give "red_large".
                texts[index] = texts[firsts[i]] + args[i] + texts[seconds[i]];
            } else {
                // An unknown kind fails only when a row is transformed, not when the stream is
                // read.
                throw new UnsupportedOperationException("Unsupported feature transformation " + kinds[i]);
            }
        }

        for (int k = 0; k < doubleAssignments.length; k++) {
            // out.d and out.s must already have room for every assignment. An index may appear
            // more than once.
            out.d.set(k, numbers[doubleAssignments[k]]);
        }
        for (int k = 0; k < stringAssignments.length; k++) {
            out.s[k] = texts[stringAssignments[k]];
        }
    }

    private static double convert(String raw, String code, String dateFormat) {
        // A column with no conversion has NaN as its number, but its text is still usable.
        if (code.isEmpty()) {
            return Double.NaN;
        }
        switch (code) {
            case "N":
                return DataConversion.convertNonstandardNa(raw);
            case "D":
                return DataConversion.convertDate(raw, dateFormat);
            case "P":
                return DataConversion.convertPercentage(raw);
            case "L":
                return DataConversion.convertLength(raw);
            case "$":
                return DataConversion.convertCurrency(raw);
            case "$__":
                return DataConversion.convertCurrencyNoCents(raw, code);
            case "$__.":
                return DataConversion.convertCurrencyCentsPeriod(raw, code);
            case "$__,":
                return DataConversion.convertCurrencyCentsComma(raw, code);
            default:
                throw new UnsupportedOperationException("Unknown data conversion [" + code + "].");
        }
    }

    /**
     * Like the date duration feature of the scoring code preprocessing: the dates go back to
     * milliseconds through their own patterns, so two columns may use different patterns.
     */
    private double duration(double[] numbers, int nd, int first, int second, DRTimeUnit unit) {
        // This check must come first, because casting NaN to long gives 0, which would look like a
        // real date.
        if (Double.isNaN(numbers[first]) || Double.isNaN(numbers[second])) {
            return Double.NaN;
        }
        // Subtracting nd turns a value index back into a string column. Both indices must be "D"
        // string columns, otherwise the index is negative or the format is null.
        long diff = TimeUtils.toMilliseconds((long) numbers[first], dateFormats[first - nd])
                - TimeUtils.toMilliseconds((long) numbers[second], dateFormats[second - nd]);
        // The division is done in floating point, so partial units remain. Only DAY is floored:
        // -1.5 days gives -2, not -1.
        double value = ((double) diff) / unit.approx();
        return unit == DRTimeUnit.DAY ? Math.floor(value) : value;
    }

    private static String toText(double d) {
        if (Double.isNaN(d)) {
            // An empty text means a missing number and an empty input string look the same in
            // interactions.
            return "";
        }
        // 3.0 gives "3" and 2.5 gives "2.5". Infinities and values beyond the long range also pass
        // the floor test, and the cast clamps them to Long.MAX_VALUE or Long.MIN_VALUE.
        return d == Math.floor(d) ? Long.toString((long) d) : Double.toString(d);
    }
}

/*
 * Serves predictions from a rating-table (GLM-style) model whose parameters are fetched by name
 * through a ParameterLoader. setParameterLoader must run before predict: it reads the double and
 * string predictor names, the log clamp limit and a CSV, in that order. The CSV is read in two
 * passes over one reader. First come key-value model settings, up to a blank line. Then a feature
 * table whose rows are grouped into FeaturePair features. predict sums the intercept, each
 * feature's contribution, offset, exposure and trend terms. It then applies the link function,
 * censoring and the inverse target transform, and writes the result to output slot 0.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.IRatingTable;
import com.dorralin.common.dr660e2a3080453d58600f3252.ParameterLoader;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Deployment functionality for transparent models
 *
 */
public class RatingTableModel extends BaseModeler implements Serializable, IRatingTable{
    private final Map<String, String> parameters;
    private final List<TransparentTransformer> features;
    private Map<String, Integer> doublePredictorsMap;
    private Map<String, Integer> stringPredictorsMap;
    private String[] doublePredictors;
    private String[] stringPredictors;
    /**
     * Symmetric clamp for the log-link linear predictor, read from the "log_max" parameter;
     * predict keeps the non-residual part within [-logMax, logMax] before exponentiating.
     */
    private double logMax;
    private ParameterLoader parameterLoader;

    public RatingTableModel() throws Exception {
        super();
        this.estimator = new RatingTableDummyEstimator();

        this.parameters = new HashMap<>();
        this.features = new ArrayList<>();
    }

    @Override
    public void setParameterLoader(ParameterLoader parameterLoader) {
        this.parameterLoader = parameterLoader;
        try{
            // Stream layout: an int count followed by that many strings for the double predictors,
            // then a second count and strings for the string predictors; the two read loops must
            // stay in this order.
            DRDataInputStream dis = getDrDataInputStream("codegen_input_predictors");

            doublePredictors = new String[dis.readInt()];
            for (int i = 0; i < doublePredictors.length; i++){
                doublePredictors[i] = dis.readString();
            }

            stringPredictors = new String[dis.readInt()];
            for (int i = 0; i < stringPredictors.length; i++){
                stringPredictors[i] = dis.readString();
            }

            dis = getDrDataInputStream("log_max");

            logMax = dis.readDouble();

            // Must come after both predictor arrays are filled, because readParameters builds the
            // name-to-index maps from them; any failure in this method is rethrown as a
            // RuntimeException.
            readParameters(new BufferedReader(
                    new InputStreamReader(
                            getInputStream("transparent.csv"),
                            StandardCharsets.UTF_8)));
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    private DRDataInputStream getDrDataInputStream(String param){
        return new DRDataInputStream(getInputStream(param));
    }

    private InputStream getInputStream(String param) {
        try {
            // The loader is keyed by this class's simple name plus the parameter name, so a
            // subclass would look up resources under its own name.
            return this.parameterLoader.getInputStream(getClass().getSimpleName(), param);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void readParameters(BufferedReader reader) throws Exception {

        // read key-value parameters preceding the feature table
        String line;
        // The loop stops at end of input or at a line whose first column is empty; that blank line
        // is consumed here, so the CSV parser below starts at the table's header row.
        while ((line = reader.readLine()) != null){
            String[] columns = line.split(",");
            if (columns.length < 1 || columns[0].equals(""))
                break;
            // Lines whose first column has no ": " separator are skipped rather than ending the
            // settings block.
            if (!columns[0].contains(": "))
                continue;
            // Example: "Intercept: 0.25" stores key "Intercept" with value "0.25"; only the first
            // two pieces of the split are kept.
            String[] parts = columns[0].split(": ");
            this.parameters.put(parts[0], parts[1]);
        }

        Map<String, Integer> doublePredictorsMap = new HashMap<>();
        for (int i = 0; i < doublePredictors.length; i++){
            doublePredictorsMap.put(doublePredictors[i], i);
        }

        Map<String, Integer> stringPredictorsMap = new HashMap<>();
        for (int i = 0; i < stringPredictors.length; i++){
            stringPredictorsMap.put(stringPredictors[i], i);
        }

        CSVParser parser;
        try {
            // Continues on the same reader, taking the first remaining line as the header so
            // records can be read by column name.
            parser = new CSVParser(reader, CSVFormat.EXCEL.withHeader());
        } catch (IOException e){
            throw new RuntimeException(e);
        }

        Map<String, Integer> headerMap = parser.getHeaderMap();

        // append parameters into existing features or add new ones
        for (CSVRecord csvRecord : parser){
            // Rows with the same feature name and both transform names are merged into one
            // feature, so a feature's table may span several CSV rows.
            TransparentTransformer feature = getFeatureByRecord(csvRecord);
            if (feature == null) {
                feature = new FeaturePair();
                ((FeaturePair) feature).add(csvRecord, headerMap, doublePredictorsMap, stringPredictorsMap);
                features.add(feature);
            }
            else
                ((FeaturePair) feature).add(csvRecord, headerMap, doublePredictorsMap, stringPredictorsMap);
        }

        // finalize loading
        for (TransparentTransformer f : features)
            f.finalize(parameters);

        // The maps are published to the fields only after all features load successfully.
        this.doublePredictorsMap = doublePredictorsMap;
        this.stringPredictorsMap = stringPredictorsMap;
    }

    /**
     * Intentionally empty: this model takes its parameters from the ParameterLoader, not from a
     * serialized stream.
     */
    @Override
    public void readParameters(DRDataInputStream dis) {
    }

    private TransparentTransformer getFeatureByRecord(CSVRecord record){
        // find if already exists
        String name = record.get("Feature Name");
        // "1-Dummy" is normalized to "Dummy", and a missing Transform2 column becomes "nan", so
        // matching depends on features reporting the same normalized names from getTransform.
        String transf1 = record.get("Transform1");
        if (transf1.equals("1-Dummy"))
            transf1 = "Dummy";
        String transf2;
        if (record.isMapped("Transform2")){
            transf2 = record.get("Transform2");
            if (transf2.equals("1-Dummy"))
                transf2 = "Dummy";
        }
        else
            transf2 = "nan";

        // Linear search over all features; it returns the first whose name and both transforms
        // match, or null when none does.
        for (TransparentTransformer f : features)
            if (f.getFeatureName().equals(name))
                if (f.getTransform(1).equals(transf1))
                    if (f.getTransform(2).equals(transf2))
                        return f;

        return null;
    }

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // "Intercept" and "Link function" must be present: a missing intercept makes parseDouble
        // throw, and a missing link makes the equality checks below throw.
        double sum = Double.parseDouble(parameters.get("Intercept"));
        String loss = parameters.get("Loss distribution");
        String link = parameters.get("Link function");
        double sumResiduals = 0;
        if (parameters.containsKey("Intercept_XL"))
            sumResiduals = Double.parseDouble(parameters.get("Intercept_XL"));

        for (TransparentTransformer f : features) {
            double v = f.transform(in);
            sum += v;
            // Contributions from features flagged as text residuals are also summed separately, so
            // the log-link clamp below leaves them out.
            if (f.isTextResiduals())
                sumResiduals += v;
        }

        // offset params
        if (parameters.containsKey("Offset"))
            if (in.offset != 0)
                sum += in.offset;

        // A zero exposure is skipped, which avoids adding log(0), that is negative infinity.
        if (parameters.containsKey("Exposure"))
            if (in.exposure != 0)
                sum += Math.log(in.exposure);

        // trend params
        if (parameters.containsKey("Trend")){
            // The trend column must be one of the double predictors; otherwise the map lookup
            // yields null and unboxing it throws.
            double t = in.d.get(doublePredictorsMap.get(parameters.get("Trend")));

            // Adds a polynomial of degree up to 4 in t. Example: coefficients for powers 0 and 2
            // of 1.0 and 0.5 with t = 2 add 1.0 + 0.5 * 4 = 3.0.
            for (int i = 0; i < 5; i++){
                String tC = "Trend^" + i + " coefficient";
                if (parameters.containsKey(tC))
                    sum += Math.pow(t, i) * Double.parseDouble(parameters.get(tC));
            }
        }

        // link functions
        if (link.equals("logit"))
            sum = VertexHelper.logistic(sum);

        if (link.equals("log")){
            // Clamps only the non-residual part. Example: sum 5, residuals 1, logMax 3 gives gam
            // 4, clamped to 3, then exp(3 + 1) = exp(4).
            double gam = sum - sumResiduals;
            if (gam > logMax)
                gam = logMax;
            if (gam < -logMax)
                gam = -logMax;
            sum = gam + sumResiduals;
            sum = StrictMath.exp(sum);
        }

        // censoring
        if (parameters.containsKey("Censoring left")){
            double cLeft = Double.parseDouble(parameters.get("Censoring left"));
            if (sum < cLeft)
                sum = cLeft;
        }
        if (parameters.containsKey("Censoring right")){
            double cRight = Double.parseDouble(parameters.get("Censoring right"));
            if (sum > cRight)
                sum = cRight;
        }

        // inverse target transform
        if (parameters.containsKey("Target transform"))
            if (parameters.get("Target transform").equals("logy"))
                sum = StrictMath.exp(sum) - 1.0;

        out.d.set(0, sum);
    }

    @Override
    public Map<String, Integer> getDoublePredictorsMap() {
        return doublePredictorsMap;
    }

    @Override
    public Map<String, Integer> getStringPredictorsMap() {
        return stringPredictorsMap;
    }

    @Override
    public String[] getDoublePredictors() {
        return doublePredictors;
    }

    @Override
    public String[] getStringPredictors() {
        return stringPredictors;
    }

    /**
     * The law for number parsing
     * @return true if number in correct numeric format
     */
    public static boolean isNumber(String number){
        // Single pass with flags: prefix marks digits before the point, suffix digits after it,
        // and sci_e, sci_sign and sci_num track an exponent part. Example "-2.75": the leading
        // sign is skipped, 2 sets prefix, the point sets point, 7 sets suffix, and the result is
        // true through point && suffix.
        boolean prefix = false;
        boolean point = false;
        boolean suffix = false;
        boolean sci_e = false;
        boolean sci_sign = false;
        boolean sci_num = false;

        for (int i = 0; i < number.length(); i++){
            char c = number.charAt(i);
            // A sign is accepted only as the first character; a later sign is accepted only once
            // an exponent marker has been seen.
            if (i == 0 && (c == '-' || c == '+'))
                continue;
            if ('0' <= c && c <= '9'){
                if (!prefix && !point)
                    prefix = true;
                else
                    if (point && !suffix)
                        suffix = true;
                    else
                        if (sci_e)
                            sci_num = true;
                continue;
            }
            if (c == '.'){
                // A second decimal point rejects the string.
                if (point)
                    return false;
                point = true;
                continue;
            }
            if (prefix || suffix){
                if (c == 'e' || c == 'E'){
                    sci_e = true;
                    continue;
                }
            }
            if (sci_e){
                if (c == '-' || c == '+'){
                    if (sci_sign)
                        return false;
                    sci_sign = true;
                    continue;
                }
            }
            return false;
        }
        // Example ".5" passes through point && suffix, while "1." fails every branch.
        return prefix && !point || point && suffix || sci_num;
    }

    /**
     * DFA transition table used by isNumber2
     */
    private static final byte[][] DFA = {
            {1, 7, 7, 7, 7, 6, 7, 7},
            {1, 1, 1, 3, 3, 3, 6, 6},
            {3, 3, 7, 7, 7, 7, 7, 7},
            {7, 5, 5, 5, 5, 7, 7, 7},
            {7, 7, 7, 7, 7, 7, 7, 7}};

    private static byte getDfaIndex(char c){
        if (c == '-' || c == '+')
            return 0;
        if ('0' <= c && c <= '9')
            return 1;
        if (c == '.')
            return 2;
        if (c == 'e' || c == 'E')
            return 3;
        return 4;
    }

    public static boolean isNumber2(String number){
        // Surrounding whitespace is ignored, and an empty string is not a number.
        number = number.trim();
        if (number.equals(""))
            return false;
        // quick result on simplest case
        if (number.length() == 1)
            return getDfaIndex(number.charAt(0)) == 1;
        // j is the current state and starts at 0; each character's class selects the table row and
        // the current state selects the column, so the entry becomes the next state.
        byte j = 0;
        for (int i = 0; i < number.length(); i++){
            j = DFA[getDfaIndex(number.charAt(i))][j];
            // State 7 rejects at once; after the last character, only states 1, 3 and 6 accept.
            if (j == 7)
                return false;
        }
        return j == 1 || j == 3 || j == 6;
    }

    public static double toDouble(String value, double replacement){
        // Returns the replacement both when the format check fails and when parseDouble still
        // rejects the text.
        if (!isNumber2(value))
            return replacement;
        try{
            return Double.parseDouble(value);
        } catch (NumberFormatException e){
            return replacement;
        }
    }

    public static double toDouble(String value){
        // Uses NaN as the fallback, so callers can test with Double.isNaN.
        return toDouble(value, Double.NaN);
    }
}

/*
 * Converts raw input rows into a Row that holds a double array and a String array, laid out in the
 * order doublePredictors then stringPredictors were given. Map input is matched by column name,
 * sanitized or not: extra columns are ignored, and missing or clashing columns are rejected. List
 * input is matched purely by position. Numeric values pass through getDoubleValue, which turns
 * null, empty text, known missing-value labels and unparseable text into NaN. String values must
 * be a String or null, and null is stored as "".
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.Row;
import com.dorralin.transform.dr660e2a3080453d58600f3252.util.InputUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureExtractor implements Serializable {

    /**
     * Returned by sanitize for an empty column name, in place of calling InputUtils.
     */
    private static final String DEFAULT_EMPTY_COLUMN_NAME = "_blank";

    /**
     * getDoubleValue matches these exactly and case-sensitively. When parseInfAsNull is true, the
     * infinity spellings listed here become NaN.
     */
    private static final String[] DEFAULT_NULL_VALUES = new String[]{
            "null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN",
            "#N/A N/A", "NA", "#NA", "NULL", "NaN", "nan", " ", "None"};

    private static final Set<String> DEFAULT_NULL_SET = new HashSet(Arrays.asList(DEFAULT_NULL_VALUES));

    private final String[] doublePredictors;
    private final String[] stringPredictors;

    /**
     * The two-argument constructor sets this to true. When it is false, "inf" and "-inf" in any
     * letter case become infinities before the missing-label check is reached.
     */
    private boolean parseInfAsNull;

    protected int numDoubles;
    protected int numStrings;

    /**
     * Holds every double feature followed by every string feature. featuresIndexes gives each
     * name's slot: an index below numDoubles is a slot in d, and a higher index minus numDoubles
     * is a slot in s. For example, doubles [a, b] and strings [c] give a=0, b=1 and c=2, which
     * maps to s[0].
     */
    protected LinkedHashMap<String, Class> features;
    protected Map<String, Integer> featuresIndexes;
    protected ConcurrentHashMap<String, String> sanitizedFeaturesCache;

    public FeatureExtractor(String[] doublePredictors, String[] stringPredictors) {
        this(doublePredictors, stringPredictors, true);

    }

    public FeatureExtractor(String[] doublePredictors, String[] stringPredictors, boolean parseInfAsNull) {

        this.doublePredictors = doublePredictors;
        this.stringPredictors = stringPredictors;
        this.parseInfAsNull = parseInfAsNull;

        numDoubles = doublePredictors.length;
        numStrings = stringPredictors.length;

        features = new LinkedHashMap<String, Class>();
        featuresIndexes = new HashMap<>();
        int featureIndex = 0;
        for (String feature : doublePredictors) {
            features.put(feature, Double.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex++;
        }
        for (String feature : stringPredictors) {
            features.put(feature, String.class);
            featuresIndexes.put(feature, featureIndex);
            featureIndex++;
        }

        sanitizedFeaturesCache = new ConcurrentHashMap<>();
    }


    public LinkedHashMap<String, Class> getFeatures() {
        return this.features;
    }


    public Row extractFeatures(Map<String, ?> row) {
        return extractFeatures(row, true);
    }

    public Row extractFeaturesWithoutSanitize(Map<String, ?> row) {
        return extractFeatures(row, false);
    }

    /**
     * Value i fills doublePredictors[i] while i < numDoubles, and stringPredictors[i - numDoubles]
     * after that. Too few values are rejected after the loop. An extra value makes the name lookup
     * run past stringPredictors and throw ArrayIndexOutOfBoundsException.
     */
    public Row extractFeatures(Iterable<?> row) {
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];
        String featureName;
        int featureIndex = 0;
        for (Object feature: row) {
            if (featureIndex < numDoubles) {
                featureName = doublePredictors[featureIndex];

                doubleFeatures[featureIndex] = getDoubleValue(featureName, feature);
            } else {

                featureName = stringPredictors[featureIndex - numDoubles];
                if (null != feature && !(feature instanceof String)) {
                    throw new IllegalArgumentException("Feature [" + featureName + "] expected to be String, while received value of type[" + feature.getClass().getName() + "]");
                }
                stringFeatures[featureIndex - numDoubles] = null != feature ? (String)feature : "";
            }
            featureIndex ++;
        }

        if (featureIndex < features.size()) {
            throw new IllegalArgumentException("Some feature values are missing.");
        }

        Row result = new Row();
        result.d = doubleFeatures;
        result.s = stringFeatures;
        return result;
    }

    /**
     * Pairs names with values in order and stops at the shorter of the two. The resulting HashMap
     * does not keep that order.
     */
    public Map<String, ?> extractFeaturesMap(Iterable<?> row) {
        Iterator<String> featureNames = features.keySet().iterator();
        Iterator<?> featureValues = row.iterator();
        Map<String, Object> result =  new HashMap<>();
        while(featureNames.hasNext() && featureValues.hasNext()) {
            result.put(featureNames.next(), featureValues.next());
        }
        return result;

    }


    private Row extractFeatures(Map<String, ?> row, boolean sanitize) {
        double[] doubleFeatures = new double[numDoubles];
        String[] stringFeatures = new String[numStrings];
        Set<String> featuresMissing = new HashSet<String>(features.keySet());

        Map<String, String> featuresMapping = new HashMap<>();
        for (String feature: row.keySet()) {
            // With sanitize on, a raw column name is mapped onto the model's name for it. With
            // sanitize off, the column names must equal the feature names exactly.
            String sanitizedFeature = sanitize?sanitize(feature):feature;
            if (!features.containsKey(sanitizedFeature)) {
                // ignore extra features in data frame
                continue;
            }
            // Rejects two input columns that both resolve to the same model feature, for example
            // two raw names that sanitize to one name.
            if (featuresMapping.containsKey(sanitizedFeature)) {
                throw new IllegalArgumentException("Feature=[" + feature + "] conflicts with name=["
                        +featuresMapping.get(sanitizedFeature) +  "]" + ", as both pre-processed to ["+sanitizedFeature+"].");
            }
            featuresMapping.put(sanitizedFeature, feature);
            featuresMissing.remove(sanitizedFeature);

            // sanitizedFeature is known to be in features, and featuresIndexes has the same keys,
            // so this lookup finds an index.
            int featureIndex = featuresIndexes.get(sanitizedFeature);
            Object inputValue = row.get(feature);

            if (featureIndex < numDoubles) {

                doubleFeatures[featureIndex] = getDoubleValue(sanitizedFeature, inputValue);


            } else {

                if (null != inputValue && !(inputValue instanceof String)) {
                    throw new IllegalArgumentException("Feature [" + sanitizedFeature + "] expected to be String, while received value of type [" + inputValue.getClass().getName() + "]");
                }
                stringFeatures[featureIndex - numDoubles] = null != inputValue  ? (String)inputValue : "";

            }
        }

        if (!featuresMissing.isEmpty()) {
            // if some of the features  are missing
            // we are reporting first few missing feature names
            // such that user could get advantage of knowing what exactly is missing
            final int LIMIT_NUM_TO_REPORT = 5;
            // At most five names are reported, in HashSet iteration order. For example, seven
            // missing features produce a message listing five of them, separated by commas.
            int maxIndex = Math.min(LIMIT_NUM_TO_REPORT, featuresMissing.size());
            Iterator<String> featuresMissingIterator = featuresMissing.iterator();
            StringBuilder sb = new StringBuilder("Could not find values of the features [");
            int sequenceIndex = 0;
            while(sequenceIndex < maxIndex) {
                sb.append(featuresMissingIterator.next());
                if(sequenceIndex < maxIndex - 1) {
                    sb.append(",");
                }
                sequenceIndex++;
            }
            sb.append("].");
            throw new IllegalArgumentException(sb.toString());
        }

        Row result = new Row();
        result.d = doubleFeatures;
        result.s = stringFeatures;

        return result;
    }

    protected String sanitize(String name) {
        if(name.isEmpty()) {
            return getDefaultEmptyColumnName();
        }

        String sanitizedName;
        // Two threads may both compute the same name. putIfAbsent keeps whichever value is stored
        // first.
        if(sanitizedFeaturesCache.containsKey(name)) {
            return sanitizedFeaturesCache.get(name);
        }
        sanitizedName = InputUtils.getSanitizedColumnName(name);
        sanitizedFeaturesCache.putIfAbsent(name, sanitizedName);

        return sanitizedName;
    }

    protected Double getDoubleValue(String featureName, Object value) {
        Double doubleValue;
        if (null == value) {
            // Null becomes NaN at once and skips every other check.
            return Double.NaN;
        } else if (value instanceof Number) {
            doubleValue = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            doubleValue = ((Boolean) value) ? 1.0 : 0.0;
        } else if (value instanceof String) {
            if (!parseInfAsNull) {
                // Java 'parseDouble' does not accept 'inf' or '-inf', so they are mapped here
                if(((String) value).equalsIgnoreCase("inf")) {
                    return Double.POSITIVE_INFINITY;
                }
                if(((String) value).equalsIgnoreCase("-inf")) {
                    return Double.NEGATIVE_INFINITY;
                }
            }

            // Runs after the infinity handling above. With parseInfAsNull true, "inf" reaches this
            // point and becomes NaN through the label set.
            if(((String) value).isEmpty() || getDoubleMissingValuesLabels().contains(value)) {
                doubleValue = Double.NaN;
            } else if ("true".equalsIgnoreCase((String) value)) {
                doubleValue = 1.0;
            } else if ("false".equalsIgnoreCase((String) value)) {
                doubleValue = 0.0;
            } else {

                try {
                    // Any text that parseDouble rejects becomes NaN rather than an error.
                    doubleValue = Double.parseDouble((String) value);
                } catch (NumberFormatException exception) {
                    doubleValue = Double.NaN;
                }
            }
        } else {
            // Types other than Number, Boolean and String, such as Character, are rejected.
            throw new IllegalArgumentException("Feature [" + featureName + "] should be a number while value=["
                    + value + "] of type=[" + value.getClass() + "] was received.");
        }
        return doubleValue;
    }

    /**
     * Protected hook, so a subclass can choose its own name for an empty column.
     */
    protected String getDefaultEmptyColumnName() {
        return FeatureExtractor.DEFAULT_EMPTY_COLUMN_NAME;
    }

    /**
     * Protected hook, so a subclass can supply its own set of missing-value labels.
     */
    protected Set<String> getDoubleMissingValuesLabels() {
        return DEFAULT_NULL_SET;
    }
}

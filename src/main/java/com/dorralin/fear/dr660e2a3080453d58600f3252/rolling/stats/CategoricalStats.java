/*
 * Computes categorical statistics over the rolling window of one string-valued column: the number
 * of distinct values, the character or word count of the newest value, the most frequent value,
 * and the entropy of the value distribution. execute dispatches on the execution kind and casts
 * the params to the matching subtype. The most-frequent and entropy paths share the counts map,
 * which doCounts rebuilds from the window on every call, so its values are only current right
 * after that call. Empty windows yield NaN, or an empty string for the most frequent value.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.TextCountExecutionParams;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoricalStats extends RollingFeature {
    private static final long serialVersionUID = 1L;
    /**
     * Matches runs of two or more letters, digits or underscores, so single-character words and
     * punctuation are not counted; "a bc d_1!" yields two tokens, "bc" and "d_1".
     */
    private final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");
    /**
     * Orders keys lexicographically, except that the empty string sorts after every non-empty
     * value; only the sign of the extreme return values matters.
     */
    private static final Comparator<String> ENCODING_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String value1, String value2) {
            if (value1.equals(value2)) {
                return 0;
            }
            if (value1.isEmpty()) {
                return Integer.MAX_VALUE; // Nan values
            }
            if (value2.isEmpty()) {
                return Integer.MIN_VALUE; // Nan values
            }
            return value1.compareTo(value2);
        }
    };

    // preserve count insertion order for fallback selection in cases when all counts are the same
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

    public CategoricalStats(String aggregate) {
        setAggregates(aggregate);
    }

    /**
     * The categorical value is read from a row's first column as a string; it may be null, and
     * null then counts as its own category in the maps and sets below.
     */
    private String getValue(FeatureSource featureSource) {
        return featureSource.get(0).getStringValue();
    }

    @Override
    public Feature execute(ExecutionParams executionParams, FeatureSource currentRow, Set<Long> masked) {
        // Each execution kind expects its own params subtype, so a mismatched params object fails
        // with ClassCastException, and an unlisted kind fails with IllegalArgumentException.
        switch (executionParams.getExecution()) {

            case N_UNIQUE:
                return new NumericFeature(executionParams.getFeatureName(),
                                          calculateUnique((CategoricalStatsExecutionParams)executionParams) );
            case TEXT_COUNT:
                return new NumericFeature(executionParams.getFeatureName(),
                                          calculateTextCount((TextCountExecutionParams)executionParams));

            case MOST_FREQUENT:
                return new StringFeature(executionParams.getFeatureName(),
                                         calculateMostFrequent( (CategoricalStatsExecutionParams)executionParams));

            case ENTROPY:
                return new NumericFeature(executionParams.getFeatureName(),
                                          calculateEntropy( (CategoricalStatsExecutionParams)executionParams) );

            default:
                throw new IllegalArgumentException(
                    String.format("Unexpected execution: %s featureName: %s", executionParams.getExecution(),
                                  executionParams.getFeatureName()));

        }
    }

    @Override
    public RollingBasedFeature copy() {
        return new CategoricalStats(getAggregates()[0]);
    }

    /**
     * Scans in iteration order and uses >=, so the last entry holding the maximum count wins;
     * {a:2, b:3, c:3} returns c. Keys reset to 0 by doCounts never beat a positive count.
     */
    private static String maxEntry(Set<Map.Entry<String, Integer>> entrySet) {
        if (entrySet.isEmpty()) {
            throw new IllegalArgumentException("Trying to get max of empty entry set");
        }

        String maxKey = null;
        int maxValue = 0;
        for (Map.Entry<String,Integer> entry : entrySet) {
            if (entry.getValue() >= maxValue) {
                maxKey = entry.getKey();
                maxValue = entry.getValue();
            }
        }
        assert maxKey != null;
        return maxKey;
    }

    /**
     * Contribution -p·ln(p) of one probability, in natural-log units; p = 0 contributes 0, so keys
     * reset to zero count add nothing instead of producing NaN from 0·ln 0.
     */
    private static double entropy(double x) {
        if (x == 0d) {
            return 0d;
        } else if (x > 0) {
            return -x * Math.log(x);
        } else {
            return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Only the newest row is measured, not the whole window; a null value, an empty string in
     * character mode, or text with no qualifying word all give NaN rather than 0.
     */
    private double calculateTextCount(TextCountExecutionParams executionParams) {
        if (isEmpty()) {
            return Double.NaN;
        }

        String value = getValue(getLast());
        if (null == value) {
            return Double.NaN;
        }

        if (executionParams.isCharCounter()) {
            return value.isEmpty() ? Double.NaN : value.length();
        } else {
            int words = 0;
            Matcher matcher = WORD_TOKENIZER_PATTERN.matcher(value);
            while(matcher.find())
                words++;
            return words == 0 ? Double.NaN : words;
        }
    }

    /**
     * Under SORTED_ENCODING, entries are sorted by key and Stream.max keeps the earlier element on
     * ties, so the smallest key under ENCODING_COMPARATOR wins; {b:2, a:2} gives a, and an empty
     * value loses any tie.
     */
    private String calculateMostFrequent(CategoricalStatsExecutionParams executionParams) {
        if (isEmpty()) {
            return "";
        }

        doCounts();

        // returns the key of the most frequent entry
        if (executionParams.getMostFrequentScheme() == CategoricalStatsExecutionParams.MostFrequentScheme.SORTED_ENCODING) {
            // We sort entries to preserve string keys order and return max entry in that case
            return counts.entrySet().stream().sorted(Map.Entry.comparingByKey(ENCODING_COMPARATOR)).max(
                Map.Entry.comparingByValue()).get().getKey();
        } else { // other schemes: insertion order decides ties
            return maxEntry(counts.entrySet());
        }
    }

    private void doCounts() {
        // Updating an existing key keeps its LinkedHashMap position, so after recounting, the
        // iteration order still reflects each value's first appearance, which maxEntry relies on
        // for ties.
        counts.replaceAll((k, v) -> 0); // we dont remove elements with 0 value and restore them if appeared later

        for (FeatureSource rowSource : values()) {
            String value = getValue(rowSource);
            int count = counts.getOrDefault(value, 0);
            counts.put(value, count + 1);
        }
    }

    private double calculateEntropy(CategoricalStatsExecutionParams executionParams) {
        if (isEmpty()) {
            return Double.NaN;
        }

        doCounts();

        // Reset keys add 0, so the sum equals the number of rows in the window.
        int countsSum = counts.values().stream().mapToInt(Integer::intValue).sum();
        double result = 0;
        for (Integer count : counts.values()) {
            // Example: counts {a:2, b:2, c:0} over 4 rows give 2·(-0.5·ln 0.5) + 0 ≈ 0.693.
            result += entropy((double)count / countsSum);
        }

        return result;
    }

    /**
     * Counts distinct values directly with a fresh set; the window [x, y, x, z] gives 3.
     */
    private double calculateUnique(CategoricalStatsExecutionParams executionParams) {
        if (isEmpty()) {
            return Double.NaN;
        }
        // "counts" field is not used here
        Set<String> unique = new HashSet<>();
        for (FeatureSource rowSource : values()) {
            String value = getValue(rowSource);
            unique.add(value);
        }
        return unique.size();
    }
}

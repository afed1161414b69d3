/*
 * Scores how alike the texts of two input features are, using cosine similarity over word counts.
 * Each text is split into tokens and the occurrences of each token are counted. The dot product of
 * the two count maps is then divided by the product of their Euclidean norms. A result of 0.0 is
 * returned when there is no shared token or the norms are too small.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compute text similarity between two columns.
 * Expects that both columns are strings.
 *
 */
class TextSimilarityFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * A token is a run of at least two letters, digits or underscores, so single characters and
     * punctuation are never counted.
     */
    private static final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");

    TextSimilarityFeatureTransform(String name, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Builds a map from each token to its number of occurrences. Case is kept, so "Red" and
        // "red" are different tokens.
        Function<String, Map<String, Integer>> tokenize = (String text) -> {
            Matcher m = WORD_TOKENIZER_PATTERN.matcher(text);
            Map<String, Integer> tokens = new HashMap<>();
            while (m.find()) {
                String word = m.group();
                tokens.put(word, tokens.getOrDefault(word, 0) + 1);
            }
            return tokens;
        };

        Function<Map<String, Integer>, Double> getSquaredSum = (Map<String, Integer> map) -> {
            double sum = 0.0;
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                sum += Math.pow(e.getValue(), 2);
            }
            return sum;
        };

        // NOTE: we do NOT handle missing values, they are treated as standard strings
        String l = features.get(0).getStringValue();
        Map<String, Integer> first = tokenize.apply(l);
        String r = features.get(1).getStringValue();
        Map<String, Integer> second = tokenize.apply(r);

        // compute a*b
        double numerator = 0.0;
        // Only the keys of the first map are visited, because a token missing from either side
        // adds nothing. For "red red blue" against "red green" this gives 2×1 = 2.
        for (String key :first.keySet()) {
            numerator += first.get(key) * second.getOrDefault(key, 0);
        }

        double result;
        // A zero dot product returns 0.0 at once, which also covers the case where either text has
        // no tokens. Continuing the example, the norms give sqrt(5×2) ≈ 3.162, so the result is
        // 2/3.162 ≈ 0.632.
        if (numerator == 0.0) {
            result = 0.0;
        } else {
            double denominator = Math.sqrt(getSquaredSum.apply(first) * getSquaredSum.apply(second));
            // This guard keeps the division away from a near-zero denominator.
            if (denominator < 1e-12) {
                result = 0.0;
            } else {
                result =  numerator / denominator;
            }
        }

        return new NumericFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - TEXT_SIMILARITY(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}

/*
 * Scores how alike two text features are as the cosine of their word-count vectors and returns the
 * score as a numeric feature. Each text is split into tokens by a regular expression and the
 * tokens are counted. The dot product over shared tokens is then divided by the product of the two
 * vector lengths. Because counts are never negative, results fall between 0 and 1.
 */
package com.dorralin.fear.v1_4_26.feature.transform;

import com.dorralin.fear.v1_4_26.feature.Feature;
import com.dorralin.fear.v1_4_26.feature.FeatureSource;
import com.dorralin.fear.v1_4_26.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transform to return cosine similarity of two text based features.
 *
 */
class TextSimilarityFeatureTransform extends BaseFeatureTransform implements FeatureTransform {
    /**
     * Tokens are runs of at least two letters, digits or underscores in any script. One-character
     * words and punctuation are dropped, and matching is case-sensitive, so "Cat" and "cat" count
     * as different tokens.
     */
    private static final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");


    TextSimilarityFeatureTransform(String name, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Builds a term-frequency map. For example, "a to to be" yields {to=2, be=1}, since "a" is
        // too short to be a token.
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
            double sum = 0;
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                sum += Math.pow(e.getValue(), 2);
            }
            return sum;
        };

        String l = features.get(0).getStringValue();
        Map<String, Integer> first = tokenize.apply(l);
        String r = features.get(1).getStringValue();
        Map<String, Integer> second = tokenize.apply(r);

        double numerator = 0;
        // Iterating only the first map's keys is enough, because a token missing from either side
        // adds zero.
        for (String key : first.keySet()) {
            numerator += first.get(key) * second.getOrDefault(key, 0);
        }

        double result;
        // A zero dot product, which includes either text having no tokens, returns 0 without
        // computing the lengths. Example: "red red blue" against "red green" gives a numerator of
        // 2 and squared sums of 5 and 2, so the result is 2 / sqrt(10) ≈ 0.632.
        if (numerator == 0) {
            result = 0;
        } else {
            double denominator = Math.sqrt(getSquaredSum.apply(first) * getSquaredSum.apply(second));
            if (denominator < 1e-12) {
                result = 0.0;
            } else {
                result = numerator / denominator;
            }
        }
        return new NumericFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - TEXT_SIMILARITY(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}

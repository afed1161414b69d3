/*
 * Turns one text value into a word-gram feature vector over a dictionary filled by add. value()
 * replaces a few special characters and lower-cases the text. It then tokenizes runs of two or
 * more letters, digits or underscores and looks up every n-gram up to the longest dictionary
 * entry. Matches are marked or counted in the caller's array. The vector is then optionally
 * log-scaled and multiplied by idf weights, and finally L1- or L2-normalized.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TextBlock extends TransparentBlock{

    protected Pattern myPattern;
    protected int tokenType;
    protected int ngram;
    protected int norm;
    protected boolean binary;
    protected boolean sublinear;
    protected boolean useLowerCase;
    protected Map<String, Integer> dictionary;
    protected DenseDoubleArray idf;

    /**
     * Each string here is replaced by the string at the same index in special_cases_to before
     * lower-casing, so the two arrays must stay the same length and aligned.
     */
    final String[] special_cases_from = {
            new String(Character.toChars(304)),
            new String(Character.toChars(931))
    };
    final String[] special_cases_to = {
            "i",
            new String(Character.toChars(963))
    };

    TextBlock() {
        super();
        this.myType = TEXT;
        dictionary = new HashMap<>();
        tokenType = 2;
        ngram = 1;
        norm = 2;
        binary = true;
        useLowerCase = true;
        idf = null;
        this.myPattern = Pattern.compile("[\\pL\\pN\\_]{2,}");
    }


    @Override
    public void add(String value) throws Exception {
        // Duplicates are ignored, and each new term gets the next dictionary index in insertion
        // order. ngram grows to the largest word count seen: for example, "new york" has one
        // space, which gives 2.
        if (dictionary.get(value) == null) {
            int count = 0;
            for (int i = 0; i < value.length(); i++)
                if (Character.isWhitespace(value.charAt(i)))
                    count++;

            if (count + 1 > ngram)
                ngram = count + 1;
            dictionary.put(value, dictionary.size());
        }
    }

    @Override
    public void value(String val, DoubleArray values) throws Exception {

        if (val == null || val.equals(""))
            val = "nan";
        for (int i = 0; i < special_cases_from.length; i++)
            val = val.replace(special_cases_from[i], special_cases_to[i]);
        if (useLowerCase)
            val = val.toLowerCase();

        Matcher m = myPattern.matcher(val);
        List<String> tokens = new ArrayList<String>();

        while (m.find()) {
            tokens.add(m.group());
        }

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Example: tokens [ab, cd, ef] with ngram 2 look up "ab", "ab cd", "cd", "cd ef" and
            // "ef"; j is capped so an n-gram never runs past the last token.
            for (int j = 0; j < Math.min(ngram, tokens.size() - i); j++) {
                if (j > 0)
                    token = token + " " + tokens.get(i + j);
                if (dictionary.containsKey(token)) {
                    // In binary mode repeated matches keep the value 1; otherwise each match adds
                    // 1 to that term's count.
                    if (binary)
                        values.set(dictionary.get(token), 1.0);
                    else
                        values.add(dictionary.get(token), 1.0);
                }
            }
        }
        // Sublinear scaling maps a count c to log(c) + 1; for example, 3 becomes about 2.099, and
        // zeros stay zero.
        if (sublinear) for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            if (v > 0)
                values.set(i, Math.log(v) + 1);
        }
        if(idf != null) {
            values.product(idf);
        }

        double sum = 0;
        // norm 1 divides by the sum of absolute values and norm 2 by the Euclidean length, for
        // example [3, 4] becomes [0.6, 0.8]; any other norm leaves values unscaled.
        if (norm == 1) {
            for (int i = 0; i < values.size(); i++)
                sum += Math.abs(values.get(i));
        } else if (norm == 2) {
            for (int i = 0; i < values.size(); i++)
                sum += Math.pow(values.get(i), 2);
            sum = Math.sqrt(sum);
        } else {
            sum = 1;
        }

        // An all-zero vector gives sum 0 and is left unscaled, since infinity times zero would be
        // NaN.
        if (sum != 0)
            values.scale(1 / sum);


    }


    @Override
    public void value(double val, DoubleArray values) throws Exception {
        // Numbers are tokenized as their Double.toString text, so 1.0 becomes "1.0", which
        // contains no two-character token.
        String v = Double.toString(val);
        value(v, values);
    }

    /**
     * lin sets sublinear scaling and n selects the norm code used in value().
     */
    public void setParams(boolean bin, boolean lin, int n, boolean useLowerCase) {
        binary = bin;
        sublinear = lin;
        norm = n;
        this.useLowerCase = useLowerCase;
    }

}

/*
 * Turns one string column of a row into sparse numeric features. readParameters reads options,
 * optional weight vectors, a vocabulary and stopwords, then set_handlers picks by reflection a
 * token handler and an analyzer. transform preprocesses the text, and the analyzer passes each
 * n-gram to the token handler, which adds counts at out_idx plus a feature offset. transform then
 * reweights and normalizes the entries at or above out_idx and optionally rounds them to float
 * precision. The reflective handlers are transient and are rebuilt in readObject after Java
 * deserialization.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.MurmurHash;
import com.dorralin.common.dr660e2a3080453d58600f3252.StrIntHashMap;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextVectorizer extends BaseTransformer{

    /**
     * Word tokens are runs of two or more letters, digits or underscores, so single characters
     * never become tokens.
     */
    final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");
    final Pattern CHAR_PREPROCESSING_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
    /**
     * Collapses runs of two or more whitespace characters into one space before character n-grams
     * are cut.
     */
    final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s\\s+");

    /**
     * Each entry here is replaced by the entry at the same index in SPECIAL_CASES_TO before
     * String.toLowerCase, so the two arrays must keep equal length.
     */
    static final String[] SPECIAL_CASES_FROM = {
            new String(Character.toChars(0x0130)),
            new String(Character.toChars(0x03A3))
    };
    static final String[] SPECIAL_CASES_TO = {
            "i",
            new String(Character.toChars(0x03C3))
    };

    private static final long serialVersionUID = 1L;

    private boolean single_precision;

    // indices
    private int in_idx;
    
    private int out_idx;
    
    // unigram options
    private boolean lowercase;
    
    private boolean binary;

    /**
     * Element 0 is the smallest and element 1 the largest n-gram size, both inclusive.
     */
    private int[] ngram_range;

    private short norm;

    private boolean sublinear_tf;

    private boolean non_negative;

    // hashing vectorizer options
    private int n_features;

    private short analyzer;
 
    private boolean use_hashing;

    private boolean use_delta;
    
    private boolean use_bns;

    private boolean use_idf;
    
    private boolean use_cpp;
    /**
     * idf, delta_tfidf and bns are indexed by feature offset (column minus out_idx) and are null
     * when their flag is false.
     */
    private double[] idf;

    // delta tfidf weights
    private double[] delta_tfidf;

    // bns weights
    private double[] bns;

    private StrIntHashMap vocab;
    
    private StrIntHashMap stopwords;

    /**
     * Method is not serializable, hence transient; set_handlers restores it.
     */
    private transient Method token_handler;

    private transient Method analyzer_handler;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        single_precision = dis.readBoolean();
        in_idx = dis.readInt();
        out_idx = dis.readInt();
        lowercase = dis.readBoolean();
        binary = dis.readBoolean();
        ngram_range = new int[2];
        ngram_range[0] = dis.readInt();
        ngram_range[1] = dis.readInt();
        norm = dis.readShort();
        sublinear_tf = dis.readBoolean();
        non_negative = dis.readBoolean();
        n_features = dis.readInt();
        analyzer = dis.readShort();
        use_hashing = dis.readBoolean();
        use_cpp = dis.readBoolean();
        use_idf = dis.readBoolean();
        // Each optional weight array is present in the stream only when its flag is true.
        if (use_idf) {
            idf = VertexHelper.readDoubleArray(dis, -1);
        } else {
            idf = null;
        }
        use_delta = dis.readBoolean();
        if (use_delta) {
            delta_tfidf = VertexHelper.readDoubleArray(dis, -1);
        } else {
            delta_tfidf = null;
        }
        use_bns = dis.readBoolean();
        if (use_bns) {
            bns = VertexHelper.readDoubleArray(dis, -1);
        } else {
            bns = null;
        }
        // Maps a token to its feature offset relative to out_idx.
        vocab = new StrIntHashMap();
        int vocab_size = dis.readInt();
        for (int i=0;i<vocab_size;i++) {
        	String key = dis.readString();
        	vocab.put(key,dis.readInt());
        }
        stopwords = new StrIntHashMap();
        int stopwords_size = dis.readInt();
        for (int i=0;i<stopwords_size;i++) {
        	// The value 1 only marks presence; lookups use containsKey.
        	stopwords.put(dis.readString(),1);
        }
        set_handlers();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            set_handlers();
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    private void set_handlers() throws Exception {

        // Stopwords are consulted only on the hashing path; vocab_lookup never checks them.
        if (use_hashing) {
            if (stopwords.size() > 0) {
                token_handler = getClass().getDeclaredMethod("hash_transform_with_stopwords", String.class, DoubleArray.class);
            } else {
                token_handler = getClass().getDeclaredMethod("hash_transform", String.class, DoubleArray.class);
            }
        } else {
            token_handler = getClass().getDeclaredMethod("vocab_lookup", String.class, DoubleArray.class);
        }

        // analyzer 1 selects character n-grams, anything else word n-grams
        switch (analyzer) {
            case 1: {
                analyzer_handler = getClass().getDeclaredMethod("analyze_chars", String.class, DoubleArray.class);
                break;
            }
            default: {
                analyzer_handler = getClass().getDeclaredMethod("analyze_words", String.class, DoubleArray.class);
                break;
            }
        }
    }

    private void hash_transform(String token, DoubleArray d) {
        // Seed 0. The column is out_idx + |h| % n_features and the sign of h picks +1 or -1, e.g.
        // h = -13 with 10 features adds -1 at offset 3.
        int h = MurmurHash.murmurhash3_x86_32(token, 0, token.length(), 0);
        d.add(out_idx+Math.abs(h)%n_features, h >= 0 ? 1.0 : -1.0);
    }

    private void hash_transform_with_stopwords(String token, DoubleArray d) {
        if (stopwords.containsKey(token)) {
            return;
        }
        hash_transform(token, d);
    }

    private void vocab_lookup(String token, DoubleArray d) {
        // Tokens absent from the vocabulary add nothing.
        if (vocab.containsKey(token)) {
            d.add(out_idx + vocab.get(token), 1.0);
        }
    }

    private void analyze_words(String text, DoubleArray d) throws Exception {
        Matcher m = WORD_TOKENIZER_PATTERN.matcher(text);
        List<String> tokens = new ArrayList<>();
        while (m.find()) {
            tokens.add(m.group());
        }
        for (int i=0;i<tokens.size();i++) {
            String token = tokens.get(i);
            // j counts tokens joined after token i, and a gram is emitted once its length j+1
            // reaches the minimum. For tokens a1 b2 c3 with range 1..2 this emits a1, "a1 b2", b2,
            // "b2 c3", c3.
            for (int j=0; j<Math.min(ngram_range[1], tokens.size()-i); j++) {
                if (j>0) {
                    token += " "+tokens.get(i+j);
                }
                if (j>=ngram_range[0]-1){
                    token_handler.invoke(this, token, d);
                }
            }
        }
    }

    private void analyze_chars(String text, DoubleArray d) throws Exception {
        text = WHITESPACE_PATTERN.matcher(text).replaceAll(" ");
        for (int i=0; i<text.length(); i++) {
            // Cuts substrings of every length from min to max at each start, limited by the text
            // end; "abc" with range 2..3 gives ab, abc, bc.
            for (int j=ngram_range[0]; j <= Math.min(ngram_range[1], text.length()-i); j++) {
                token_handler.invoke(this, text.substring(i, i+j), d);          
            }
        }
    }

    private String toLowerCase(String s) {
        int i;
        for(i=0;i < SPECIAL_CASES_FROM.length;i++) {
             s = s.replace(SPECIAL_CASES_FROM[i], SPECIAL_CASES_TO[i]);
        }
        return s.toLowerCase();
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        String text = in.s[in_idx];
        if (text.isEmpty()) {
            // Empty text is vectorized as "nan" rather than producing no features.
            text = "nan";
        } else {
            if (analyzer == 1) {
                if (use_cpp) {
                    //never lowercase
                    text = CHAR_PREPROCESSING_PATTERN.matcher(text).replaceAll(" ");
                } else {
                    if (lowercase) {
                        text = toLowerCase(text);
                    }
                }
            } else {
                if (lowercase) {
                    text = toLowerCase(text);
                }
            }
        }
        analyzer_handler.invoke(this, text, out.d);
        // The cast requires a sparse output. Indices are sorted so entries below out_idx, which
        // belong to other features, can be skipped; startIdx is the first index at or above
        // out_idx, or the array length if none is.
        SparseDoubleArray d = (SparseDoubleArray)out.d;
        int[] colIdx = d.getColIndices();
        Arrays.sort(colIdx);
        int i;
        int startIdx = colIdx.length;
        for (i=0;i<colIdx.length;i++) {
            if (colIdx[i] >= out_idx) {
                startIdx = i;
                break;
            }
        }
        for (i=startIdx;i<colIdx.length;i++) {
            int idx = colIdx[i]-out_idx;
            double v = out.d.get(colIdx[i]);
			// Applied in this order: absolute value, binary, sublinear log(v)+1 (a count of 3
			// gives about 2.0986), then multiplication by the idf, delta and bns weights.
			if (non_negative && v<0) {
                v = -v;
            }
            if (binary && v!=0) {
                v = 1.0;
            }
            if (sublinear_tf && v > 0) {
        	    v = Math.log(v)+1;
	        }
            if (use_idf) {
                v *= idf[idx];
            }
            if (use_delta) {
                v = v * delta_tfidf[idx];
            }
            if (use_bns) {
                v = v * bns[idx];
            }
            out.d.set(colIdx[i],v);
        }
        if (norm > 0) {
            // This local shadows the field, so the type check below uses this.norm.
            double norm = 0;
            // norm 1 is L1, any other positive value L2
            if (this.norm == 1) {
                for (i=startIdx;i<colIdx.length;i++) {
                    norm += Math.abs(out.d.get(colIdx[i]));
                }
            } else {
                for (i=startIdx;i<colIdx.length;i++) {
                    norm += Math.pow(out.d.get(colIdx[i]), 2);
                }
                norm = Math.sqrt(norm);
            }
            // A zero norm, such as when all weights vanish, skips division and leaves the entries
            // unchanged.
            if (norm > 0) {
                for (i=startIdx;i<colIdx.length;i++) {
                    out.d.set(colIdx[i], out.d.get(colIdx[i])/norm);
                }
            }
        }
        if (single_precision) {
            for (i=startIdx;i<colIdx.length;i++) {
                // Values are rounded to float precision but still stored as double.
                out.d.set(colIdx[i],(float)out.d.get(colIdx[i]));
            }
        }
    }
}

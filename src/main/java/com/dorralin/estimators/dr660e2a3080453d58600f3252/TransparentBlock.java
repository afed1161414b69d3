/*
 * Base for the per-feature blocks that turn one raw value into several output columns. add
 * registers one column at a time: equal condition strings share a single condition object, and
 * indices records which condition each column uses. value fills column i from the condition at
 * indices.get(i). createTransparentBlock maps a transform name to the matching block subclass.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class TransparentBlock implements Serializable{

    /**
     * Type codes reported by getType; subclasses set myType in their constructors, for example
     * TEXT or TEXT_IDF.
     */
    static final short NONE = 0;
    static final short BINNING = 1;
    static final short SPLINES = 2;
    static final short ONE_HOT = 3;
    static final short MISSING_FLAG = 4;
    static final short IMPUTED = 5;
    static final short DUMMY = 6;
    static final short TEXT = 7;
    static final short PASS = 8;
    static final short TEXT_IDF = 9;

    protected String featureName;
    protected short myType;
    protected List<TransparentBlockCondition> conditions;
    protected List<String> conditionParameters;
    protected List<Integer> indices;

    TransparentBlock(){
        myType = NONE;
        conditionParameters = new ArrayList<>();
        conditions = new ArrayList<>();
        indices = new ArrayList<>();
    }

    public void add(String value) throws Exception{
        // Example: add("a"), add("b"), add("a") leaves conditionParameters [a, b] and indices [0,
        // 1, 0], so three columns use two conditions.
        int index = conditionParameters.indexOf(value);
        if (index < 0){
            index = conditionParameters.size();
            conditionParameters.add(value);
            TransparentBlockCondition condition = new TransparentBlockCondition(value);
            conditions.add(condition);
        }
        indices.add(index);
    }

    public void value(String val, DoubleArray values) throws Exception{
        int j = 0;
        // Writes one entry per slot of values, so values must not be larger than the number of
        // added columns, or indices.get throws.
        for (int i = 0; i < values.size(); i++){
            j = indices.get(i);
            values.set(i, conditions.get(j).value(val));
        }
    }

    public void value(double val, DoubleArray values) throws Exception {
        int j = 0;
        for (int i = 0; i < values.size(); i++) {
            j = indices.get(i);
            values.set(i, conditions.get(j).value(val));
        }
    }

    public String getFeatureName(){
        return this.featureName;
    }

    public short getType(){
        return myType;
    }

    @Override
    public void finalize(){
    }

    /**
     * Both the occurrence and count text transforms give a plain TextBlock, and both tfidf
     * variants give a TextBlockUsingIDF. An empty name or "nan" gives a PassBlock. Any other name
     * is reported on standard error and gives null.
     */
    public TransparentBlock createTransparentBlock(String transform){
        if (transform.equals("Missing flag"))
            return new MissingFlagBlock();
        if (transform.equals("Binning"))
            return new BinningBlock();
        if (transform.equals("One-hot"))
            return new OneHotBlock();
        if (transform.equals("Dummy"))
            return new DummyBlock();
        if (transform.equals("1-Dummy"))
            return new DummyBlock();
        if (transform.equals(""))
            return new PassBlock();
        if (transform.equals("nan"))
            return new PassBlock();
        if (transform.equals("Constant splines"))
            return new ConstantSplinesBlock();
        if (transform.equals("Matrix of word-grams occurrences"))
            return new TextBlock();
        if (transform.equals("Matrix of word-grams counts"))
            return new TextBlock();
        if (transform.equals("Matrix of word-grams occurrences using tfidf"))
            return new TextBlockUsingIDF();
        if (transform.equals("Matrix of word-grams counts using tfidf"))
            return new TextBlockUsingIDF();

        System.err.println("unknown transparent block" + transform);
        return null;
    }
}

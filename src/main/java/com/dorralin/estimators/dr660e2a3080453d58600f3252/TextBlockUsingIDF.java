/*
 * Text block whose dictionary entries carry an idf weight. Each added entry holds a term and its
 * weight; the terms form the dictionary, and the weights are kept in a list. finalize then turns
 * the list into the idf array that TextBlock.value multiplies in before normalizing. It must
 * therefore run after every add.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;

import java.util.ArrayList;

class TextBlockUsingIDF extends TextBlock{

    private ArrayList<Double> idf_list;

    TextBlockUsingIDF() {
        super();
        this.myType = TEXT_IDF;
        idf_list = new ArrayList<Double>();
    }


    @Override
    public void add(String value) throws Exception {
        if (dictionary.get(value) == null) {
            // Entries are expected in a form like "(big data, 1.5)": the first character of the
            // term and the last character of the weight are stripped, giving term "big data" and
            // idf 1.5. Entries without ", " are ignored.
            String[] val = value.split(", ");
            if (val.length < 2)
                return;
            val[0] = val[0].substring(1);
            val[1] = val[1].substring(0, val[1].length() - 1);
            int count = 0;
            for (int i = 0; i < val[0].length(); i++)
                if (Character.isWhitespace(val[0].charAt(i)))
                    count++;

            if (count + 1 > ngram)
                ngram = count + 1;
            // The term and its weight are appended together, so dictionary index i lines up with
            // idf position i.
            dictionary.put(val[0], dictionary.size());
            idf_list.add(Double.parseDouble(val[1]));
        }
    }

    @Override
    public void finalize() {
        idf = new DenseDoubleArray(idf_list.size());
        for (int i = 0; i < idf_list.size(); i++)
            idf.set(i, idf_list.get(i));

        // The list is released after copying, so add must not be called after finalize.
        idf_list = null;
    }

}

/*
 * Encodes each string column of a row as a number: its position in that column's sorted class list
 * read from the stream. An empty string gets the list size.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VWConverter extends BaseTransformer {
    
    private static final long serialVersionUID = 1L;

	private List<List<String>> classesList;
	
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
		// One class list is read per column, in stream order; list i is used for input column i.
		classesList = new ArrayList<>();
		int numColumns = dis.readInt();
		for (int i=0; i<numColumns; i++){
			List<String> classes = new ArrayList<>();
			int numClasses = dis.readInt();
			for (int j=0;j<numClasses; j++){
                classes.add(dis.readString());
			}
			classesList.add(classes);
		}
    }
	
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i=0; i<in.s.length; i++) {
        	String s = in.s[i];
        	List<String> classes = classesList.get(i);
        	if (s.isEmpty()) {
        		// An empty string maps to classes.size(), one past the last class index.
        		out.d.set(i, classes.size());
        	} else {
        		// binarySearch requires each list to be sorted in natural String order. An unknown
        		// value gets its insertion point, e.g. classes [a, c] and "b" give -2, then 1. A
        		// value above all classes gets size(), the same code as an empty string.
        		int insertionPoint = Collections.binarySearch(classes, s);
            	if (insertionPoint < 0) {
            		insertionPoint = -(insertionPoint+1);
            	}
            	out.d.set(i, insertionPoint);
        	}
        }
    }
}

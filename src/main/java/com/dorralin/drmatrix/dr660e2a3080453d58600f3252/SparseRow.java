/*
 * Serializable column-to-value map for one sparse row, built on the Commons Math open-addressing
 * hash map.
 */
package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

import java.io.Serializable;

import org.apache.commons.math3.util.OpenIntToDoubleHashMap;

class SparseRow extends OpenIntToDoubleHashMap implements Serializable {
    private static final long serialVersionUID = 6892110105L;

    public SparseRow() {
        super();
    }

    /**
     * Pre-sizes the map for the expected number of entries.
     */
    public SparseRow(int size) {
        super(size);
    }
}

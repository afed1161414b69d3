package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

import java.io.Serializable;

/**
 * Base class for arrays
 *
 * This class sets up the envelope of parameters used in all arrays
 *
 */
public abstract class Array implements Serializable
{
    private static final long serialVersionUID = 6892110101L;

    /** number of rows in the array */
    protected int nRows;

    /** number of columns in the array */
    protected int nCols;

    /**
     * Constructs a array with given dimensions.
     *
     * @param nRows
     *            number of rows
     * @param nCols
     *            number of columns
     */
    public Array(int nRows, int nCols)
    {
        // Check
        if (nRows * nCols < 0)
        {
            throw new IndexOutOfBoundsException("Invalid dimensions");
        }

        // Setup

        this.nRows = nRows;
        this.nCols = nCols;
    }

    /**
     * Builds a single-row array, a row vector with nCols entries.
     */
    public Array(int nCols) {
        // Check
        if (nCols < 0)
        {
            throw new IndexOutOfBoundsException("Invalid dimensions");
        }

        // Setup

        this.nRows = 1;
        this.nCols = nCols;
    }

    /**
     * Throws when A and B differ in either rows or columns; both may be arrays other than this
     * one.
     */
    protected void checkDimensions(Array A, Array B) {
        if (!(A.numRows() == B.numRows() && A.numCols() == B.numCols())) {
            throw new IndexOutOfBoundsException("Arrays dimensions do not match");
        }
    }


    public int numRows()
    {
        return nRows;
    }

    public int numCols()
    {
        return nCols;
    }

    /**
     * Total entry count, for example 3 rows by 4 columns gives 12; not the number of stored
     * entries of a sparse array.
     */
    public int size() {
        return nRows * nCols;
    }

    /**
     * Set all entries to zero.
     */
    public void zero()
    {
        throw new UnsupportedOperationException("Not implemented");
    }
}

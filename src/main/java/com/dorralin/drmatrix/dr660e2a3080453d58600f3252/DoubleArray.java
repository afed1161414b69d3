package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

import java.util.function.DoubleUnaryOperator;

/**
 * Base class for arrays containing doubles
 *
 * This class sets up the envelope of parameters used in all double valued arrays
 *
 */
public abstract class DoubleArray extends Array
{
    private static final long serialVersionUID = 6892110102L;

    /**
     * Constructs a array with given dimensions.
     *
     * @param nRows
     *            number of rows
     * @param nCols
     *            number of columns
     */
    public DoubleArray(int nRows, int nCols)
    {
        super(nRows, nCols);
    }

    public DoubleArray()
    {
        this(0, 0);
    }

    public enum Norm
    {
        L1, L2;
    }

    public abstract DoubleArray copy();

    public abstract double get(int row, int col);

    public abstract void set(int row, int col, double value);

    /**
     * Set this matrix with another matrix ad dimension and values
     *
     * @param A the other matrix
     */
    public void set(DoubleArray A)
    {
        // Check
        checkDimensions(this, A);

        // Setup
        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                set(i, j, A.get(i, j));
            }
        }
    }

    /**
     * Check if matrix is sparse, data must be stored as a {@link SparseDoubleArray}
     *
     * False by default
     *
     * @return
     */
    public boolean isSparse() {
        return false;
    }

    /**
     * Add value array in position (row, col)
     *
     * @param row
     *            row number
     * @param col
     *            column number
     * @param value
     *            value to add
     */
    public void add(int row, int col, double value)
    {
        set(row, col, value + get(row, col));
    }

    /**
     * Multiply this matrix by another matrix
     *
     * @param A The matrix to multiply by
     *
     * @param B This matrix set to the product of this and A
     *
     * @return B
     */
    public abstract DoubleArray mult(DoubleArray A, DoubleArray B);

    /**
     * For this (m by n) times A (n by p), B must be m by p; for example 2x3 times 3x4 needs B of
     * 2x4.
     */
    protected void checkMultDimensions(DoubleArray A, DoubleArray B) {
        if (A.numRows() != this.nCols) {
            throw new IndexOutOfBoundsException(String.format("A has %d rows, expected %d", A.numRows(), this.nCols));
        }
        if (B.numRows() != this.nRows) {
            throw new IndexOutOfBoundsException(String.format("B has %d rows, expected %d", B.numRows(), this.nRows));
        }
        if (B.numCols() != A.numCols()) {
            throw new IndexOutOfBoundsException(String.format("B has %d columns, expected %d", B.numCols(), A.numCols()));
        }
    }

    /**
     * Calculate the norm of a vector (supported Norms are L1 & L2)
     * @param norm
     * @return value of the norm
     */
    public abstract double norm(Norm norm);

    public abstract void replaceData(DoubleUnaryOperator doubleUnaryOperator);

    /**
     * Normalizes vector according to the norm. L1 = sum of absolute values; L2 = sqrt of squared values
     *
     * @param norm specifies the Norm to use for normalization (L1 or L2)
     */
    public void normalize(Norm norm)
    {
        if (nRows != 1) {
            throw new UnsupportedOperationException("Must be a Vector");
        }

        // Setup
        scale(1.0 / norm(norm));
    }

    /**
     * Calculate the dot product of two vectors
     * @param A
     * @return
     */
    public abstract double dot(DoubleArray A);

    public abstract DoubleArray add(double value);

    public abstract DoubleArray scale(double scale);

    /**
     * Generic element-wise fallback; it modifies and returns this, as do subtract, product and
     * divide.
     */
    public DoubleArray add(DoubleArray A) {
        // Check
        checkDimensions(this, A);

        // Setup
        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                set(i, j, get(i, j) + A.get(i, j));
            }
        }
        return this;
    }

    public DoubleArray subtract(DoubleArray A) {
        // Check
        checkDimensions(this, A);

        // Setup
        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                set(i, j, get(i, j) - A.get(i, j));
            }
        }
        return this;
    }

    public DoubleArray product(DoubleArray A) {
        // Check
        checkDimensions(this, A);

        // Setup
        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                set(i, j, get(i, j) * A.get(i, j));
            }
        }
        return this;
    }

    public DoubleArray divide(DoubleArray A) {
        // Check
        checkDimensions(this, A);

        // Setup
        for (int i = 0; i < nRows; i++)
        {
            for (int j = 0; j < nCols; j++)
            {
                set(i, j, get(i, j) / A.get(i, j));
            }
        }
        return this;
    }


    /**
     * Constructs an array with no rows and the given number of columns.
     *
     * @param nCols
     *            number of columns
     */
    public DoubleArray(int nCols)
    {
        // Unlike the one-argument subclass constructors, this one sets zero rows.
        this(0, nCols);
    }

    /**
     * Return entry of vector in position col
     *
     * @param col
     *            column number
     * @return entry value
     */
    public double get(int col)
    {
        // Vector accessors address row 0, so they are meant for single-row arrays.
        return get(0, col);
    }

    /**
     * Set entry of vector in position col to value
     *
     * @param col
     *            column number to save entry
     * @param value
     *            value to set in new entry
     */
    public void set(int col, double value)
    {
        set(0, col, value);
    }

    /**
     * Add value in position col
     * @param col
     * @param value
     */
    public void add(int col, double value)
    {
        add(0, col, value);
    }

}

/*
 * Stores a matrix or row vector as one flat double array in column-major order and carries out
 * DoubleArray's operations on it. When both operands are dense, the work goes to the netlib BLAS
 * routines. For set, add, subtract, product and divide with a non-dense argument, it falls back to
 * the element-wise loops in DoubleArray. dot instead hands a non-dense argument back to that
 * argument. Arithmetic methods change this array in place and return it, so calls can be chained.
 * norm and dot require a single row.
 */
package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

import com.github.fommil.netlib.BLAS;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * Class for dense array of doubles
 *
 */
public class DenseDoubleArray extends DoubleArray
{
    private static final long serialVersionUID = 6892110103L;

    /**
     * Array data
     */
    double[] data;

    /**
     * Default constructor
     */
    public DenseDoubleArray() {
        // Gives a 0x0 array backed by an empty data array.
        this(0, 0);
    }

    /**
     * Constructs a array with given dimensions. All entries are initialized
     * to 0.
     *
     * @param nRows
     *            number of rows
     * @param nCols
     *            number of columns
     */
    public DenseDoubleArray(int nRows, int nCols)
    {
        super(nRows, nCols);

        // Java zero-fills the new array. Entry (row, col) lives at col * nRows + row.
        this.data = new double[this.nRows * this.nCols];
    }

    public DenseDoubleArray(int nCols)
    {
        // A vector is stored as one row, so its data length equals nCols.
        this(1, nCols);
    }

    /**
     * Constructs an array from another array.
     */
    public DenseDoubleArray(DoubleArray A)
    {
        // The size is taken from A, so the dimension check in set always passes, and set picks the
        // fastest copy path for A's type.
        this(A.numRows(), A.numCols());

        set(A);
    }

    @Override
    public DoubleArray copy()
    {
        // The new array gets its own data, filled through the dense-to-dense arraycopy path.
        DenseDoubleArray B = new DenseDoubleArray(nRows, nCols);
        B.set(this);
        return B;
    }

    public double[] getData()
    {
        // Returns the backing array itself, so writes through it change this array, and BLAS calls
        // rely on that.
        return data;
    }

    @Override
    public double get(int row, int col)
    {
        // Column-major lookup: in a 2x3 array, entry (1,2) is data[2 * 2 + 1] = data[5].
        return data[col * nRows + row];
    }

    @Override
    public void set(int row, int col, double value)
    {
        data[col * nRows + row] = value;
    }

    @Override
    public void set(DoubleArray A)
    {
        // For a sparse source, only its stored non-zero entries are visited.
        if (A instanceof SparseDoubleArray) {
            checkDimensions(this, A);
            SparseDoubleArray As = (SparseDoubleArray) A;
            // Clearing first is required, because entries that are absent from the sparse source
            // would otherwise keep their old values.
            zero();

            int[] row_indices = As.getRowIndices();
            int[] col_indices = As.getColIndices();
            for (int i = 0; i < row_indices.length; i++)
                data[ col_indices[i] * nRows + row_indices[i]] = As.get(row_indices[i], col_indices[i]);
        } else if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);
            // A flat copy is correct because both arrays share the same column-major layout and
            // the same size.
            System.arraycopy(((DenseDoubleArray) A).getData(), 0, data, 0, A.size());
        } else {
            // Any other DoubleArray is copied entry by entry through get and set.
            super.set(A);
        }
    }

    @Override
    public DoubleArray mult(DoubleArray A, DoubleArray B)
    {
        // dgemm computes B = 1.0 * this * A + 0.0 * B with m = nRows, n = A's columns and k =
        // nCols. The leading dimensions nRows, nCols and nRows match the column-major layouts, and
        // B's old contents are overwritten.
        if (A instanceof DenseDoubleArray && B instanceof DenseDoubleArray) {
            // Check

            checkMultDimensions(A, B);

            // Setup
            // B = this * A
            BLAS.getInstance().dgemm("N", "N", nRows, A.numCols(), nCols, 1.0, data, nRows, ((DenseDoubleArray) A).getData(), nCols, 0.0, ((DenseDoubleArray) B).getData(), nRows);
        } else {
            throw new UnsupportedOperationException("A and B must be DenseDoubleArray");
        }
        return B;
    }

    public double norm(Norm norm) {
        // As a single row, data holds exactly nCols values with stride 1.
        if (nRows != 1) {
            throw new UnsupportedOperationException("Must be a Vector");
        }
        if (norm == Norm.L1) {
            // dasum sums absolute values: [-1, 2] gives 3.
            return BLAS.getInstance().dasum(nCols, getData(), 1);
        } else if (norm == Norm.L2) {
            // dnrm2 gives the Euclidean length: [3, 4] gives 5.
            return BLAS.getInstance().dnrm2(nCols, getData(), 1);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public double dot(DoubleArray A) {
        if (!(A.nRows == 1 && nRows == 1)) {
            throw new UnsupportedOperationException("A must be a Vector");
        }
        if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);
            // Holds the one-value result. It starts at zero, so beta 1.0 in dgemv adds nothing
            // extra.
            DenseDoubleArray B = new DenseDoubleArray(1);
            // Treats this 1 x nCols row as a matrix and multiplies it by A's data as a vector,
            // leaving the dot product in B's single slot: [1, 2] and [3, 4] give 11.
            BLAS.getInstance().dgemv("N", nRows, nCols, 1.0,  data, nRows, ((DenseDoubleArray) A).getData(), 1, 1.0, B.getData(), 1);
            return B.get(0);
        } else {
            // A non-dense A computes the product over its own stored entries.
            return A.dot(this);
        }
    }

    public DoubleArray add(double value) {
        // Every entry is shifted, including zeros.
        for (int i = 0; i < data.length; i++) {
            data[i] += value;
        }
        return this;
    }

    public DoubleArray scale(double scale) {
        // dscal multiplies all data.length entries in place.
        BLAS.getInstance().dscal(data.length, scale, data, 1);
        return this;
    }

    public DoubleArray add(DoubleArray A) {
        if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);
            // daxpy computes data = 1.0 * A's data + data over the whole flat array.
            BLAS.getInstance().daxpy(data.length, 1.0, ((DenseDoubleArray) A).getData(), 1, data, 1);
            return this;
        } else {
            return super.add(A);
        }
    }

    public DoubleArray subtract(DoubleArray A) {
        if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);
            // The same daxpy with alpha -1.0 subtracts A's data.
            BLAS.getInstance().daxpy(data.length, -1.0, ((DenseDoubleArray) A).getData(), 1, data, 1);
            return this;
        } else {
            return super.subtract(A);
        }
    }

    public DoubleArray product(DoubleArray A) {
        if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);

            double[] dataA = ((DenseDoubleArray) A).getData();
            // Element-wise product; flat positions match because the dimensions have been checked.
            for (int i = 0; i < data.length; i++) {
                data[i] *= dataA[i];
            }
            return this;
        } else {
            return super.product(A);
        }
    }

    public DoubleArray divide(DoubleArray A) {
        if (A instanceof DenseDoubleArray) {
            checkDimensions(this, A);

            double[] dataA = ((DenseDoubleArray) A).getData();
            // Element-wise quotient. Under IEEE double division, a zero in A yields an infinite or
            // NaN entry.
            for (int i = 0; i < data.length; i++) {
                data[i] /= dataA[i];
            }
            return this;
        } else {
            return super.divide(A);
        }

    }


    /**
     * Set all entries to zero.
     */
    public void zero()
    {
        // Keeps the existing data array and its size, only resetting its values.
        Arrays.fill(data, 0.0);

    }

    public void replaceData(DoubleUnaryOperator doubleUnaryOperator) {
        for (int i = 0; i < data.length; i++) {
            // Applies the operator to every stored slot, zeros included.
            data[i] = doubleUnaryOperator.applyAsDouble(data[i]);
        }
    }

    @Override
    public String toString() {
        // Prints the flat data in column-major order, without row or column structure.
        return Arrays.toString(data);
    }
}

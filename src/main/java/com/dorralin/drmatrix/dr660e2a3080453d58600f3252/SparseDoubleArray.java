/*
 * Stores a matrix or row vector sparsely as a map from row index to a SparseRow, which in turn
 * maps column index to value. Only non-zero values are meant to be kept, and nnz counts them.
 * Single-entry set keeps that count exact, while whole-row rewrites such as product and
 * replaceData rebuild each row and subtract one from nnz for every entry that becomes zero. Reads,
 * norms, products and printing walk only stored entries, so implicit zeros cost nothing.
 * getRowIndices and getColIndices export parallel index arrays that DenseDoubleArray uses to copy
 * sparse content.
 */
package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.util.OpenIntToDoubleHashMap;

/**
 * Class for sparse array of doubles
 *
 */
public class SparseDoubleArray extends DoubleArray
{
    private static final long serialVersionUID = 6892110104L;

    /**
     * number of non-zero entries
     */
    int nnz;

    /**
     * Array data
     */
    HashMap<Integer, SparseRow> entries;

    /**
     * Default constructor
     */
    public SparseDoubleArray() {
        // Gives a 0x0 array with no stored rows.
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
    public SparseDoubleArray(int nRows, int nCols)
    {
        super(nRows, nCols);
        // An empty map means every entry reads as zero.
        entries = new HashMap<>();
        this.nnz = 0;
    }

    public SparseDoubleArray(int nCols)
    {
        // A vector is one row, so all its values sit under row key 0.
        this(1, nCols);
    }

    /**
     * Constructs an array from another array.
     */
    public SparseDoubleArray(DoubleArray A)
    {
        // The size comes from A, so set's dimension check passes, and a sparse A takes the
        // row-copy path.
        this(A.numRows(), A.numCols());

        set(A);
    }

    @Override
    public boolean isSparse() {
        // Lets callers choose sparse-aware handling without instanceof.
        return true;
    }

    @Override
    public DoubleArray copy()
    {
        // The copy gets freshly built rows through set's sparse branch, so later edits to either
        // array do not reach the other.
        SparseDoubleArray B = new SparseDoubleArray(nRows, nCols);
        B.set(this);
        return B;
    }

    /**
     * Every exported array below is sized from this count, so it must equal the total number of
     * stored entries.
     */
    public int getNnz() {
        return nnz;
    }

    public HashMap<Integer, SparseRow> getEntries() {
        // Returns the live map, and changes through it bypass nnz.
        return entries;
    }

    public int[] getRowIndices() {
        // Position in the flat result, shared across all rows.
        int k = 0;
        int[] rowIndices = new int[nnz];

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            // Repeats each row key once per stored entry in that row. Rows are visited in the same
            // map order that getColIndices and getData use, so the three arrays line up index by
            // index as long as nothing changes between the calls.
            for (int j = 0; j < i.getValue().size(); j++) {
                rowIndices[k++] = i.getKey();
            }
        }
        return rowIndices;
    }

    public int[] getColIndices() {
        int k = 0;
        int[] colIndices = new int[nnz];

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            // Walks the row's stored columns in its own iteration order, which matches the order
            // getData uses.
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                colIndices[k++] = rowIterator.key();
            }
        }
        return colIndices;
    }

    public double[] getData() {
        int k = 0;
        // Values in the same order as the index arrays: a row 0 holding column 2 = 1.5 contributes
        // row 0, column 2 and value 1.5 at the same position.
        double[] data = new double[nnz];

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                data[k++] = rowIterator.value();
            }
        }
        return data;
    }

    @Override
    public double get(int row, int col)
    {
        // Bounds are checked here so that a missing key is not mistaken for a valid zero.
        if (row < 0 || col < 0 || row >= nRows || col >= nCols){
            throw new IndexOutOfBoundsException("Index out of bounds.");
        }

        if (!entries.containsKey(row)) {
            // A row with no map has only zeros.
            return 0;
        } else {
            SparseRow sparse_row = entries.get(row);

            if (!sparse_row.containsKey(col)) {
                return 0;
            } else {
                return sparse_row.get(col);
            }
        }
    }

    /**
     * A zero value removes the entry rather than storing it. A row map is created even for a zero
     * value, so entries can contain empty rows, and loops over entries must tolerate them.
     */
    @Override
    public void set(int row, int col, double value)
    {
        SparseRow sparse_row;

        if (!entries.containsKey(row)){
                sparse_row = new SparseRow();
                entries.put(row, sparse_row);
        } else {
            sparse_row = entries.get(row);
        }
        if (value != 0) {
            if (!sparse_row.containsKey(col)) {
                // Counted only when the column is new, so overwriting an existing value leaves nnz
                // unchanged.
                nnz++;
            }
            sparse_row.put(col, value);
        } else if (sparse_row.containsKey(col)) {
                sparse_row.remove(col);
                // nnz drops only when a stored entry is actually removed.
                nnz--;
        }

    }

    @Override
    public void set(DoubleArray A)
    {
        if (!(A instanceof SparseDoubleArray)) {
            // A non-sparse source is copied through get and set, so zeros are skipped and nnz is
            // built up entry by entry.
            super.set(A);
        } else {
            // Old rows must go, because rows absent from A would otherwise survive.
            entries.clear();
            this.nnz = ((SparseDoubleArray) A).getNnz();

            for (Map.Entry<Integer, SparseRow> i : ((SparseDoubleArray) A).getEntries().entrySet()) {
                int key = i.getKey();

                // Each row is rebuilt rather than shared, so A and this stay independent.
                SparseRow newRow = new SparseRow();
                OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
                while (rowIterator.hasNext()) {
                    rowIterator.advance();
                    newRow.put(rowIterator.key(), rowIterator.value());
                }
                entries.put(key, newRow);
            }
        }
    }

    @Override
    public DoubleArray mult(DoubleArray A, DoubleArray B) {
        // Requires this m x k, A k x n and B m x n.
        checkMultDimensions(A, B);
        // Rows of this with no stored entries are never visited, so B must start at zero.
        B.zero();

        // B(row, col) is the sum of stored value times A(k, col) over the row's stored columns k.
        // For example, a row 0 holding column 1 = 2.0 and A(1,0) = 3 give B(0,0) = 6.
        for (Map.Entry<Integer, SparseRow> rowEntry : entries.entrySet()) {
            int row = rowEntry.getKey();

            for (int col = 0; col < A.numCols(); col++) {
                double sum=0d;
                OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
                while (rowIterator.hasNext()) {
                    rowIterator.advance();
                    sum += A.get(rowIterator.key(), col) * rowIterator.value();
                }
                B.set(row, col, sum);
            }
        }
        return B;
    }

    @Override
    public double norm(Norm norm) {
        if (nRows != 1) {
            throw new UnsupportedOperationException("Must be a Vector");
        }

        // Both norms read only stored values, since zeros add nothing to either.
        switch (norm) {
            case L1:
                return l1Norm();
            case L2:
                return l2Norm();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public double dot(DoubleArray A) {
        if (!(A.nRows == 1 && nRows == 1)) {
            throw new UnsupportedOperationException("A must be a Vector");
        }

        // Both arrays must be one row with the same length.
        checkDimensions(this, A);

        double sum = 0;

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                // A.get(col) reads row 0 of A, so only this vector's non-zero positions are
                // multiplied.
                sum += rowIterator.value() * A.get(rowIterator.key());
            }
        }
        return sum;
    }

    @Override
    public DoubleArray add(double value) {
        // Adding a scalar would make every implicit zero non-zero.
        throw new UnsupportedOperationException("Add is not implemented");
    }

    public DoubleArray scale(double scale) {
        // Goes through replaceData, so a scale of 0 drops every stored entry and lowers nnz to
        // match.
        replaceData(p -> p * scale);
        return this;
    }

    @Override
    public DoubleArray product(DoubleArray A) {
        checkDimensions(this, A);

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            SparseRow row = i.getValue();

            // Builds a fresh row holding only the non-zero products.
            SparseRow resultRow = new SparseRow(row.size());
            OpenIntToDoubleHashMap.Iterator rowIterator = row.iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                double newValue = rowIterator.value() * A.get(i.getKey(), rowIterator.key());
                if (newValue == 0) {
                    // Products that turn zero, where A has a zero there, are dropped and
                    // uncounted.
                    nnz--;
                }
                else {
                    resultRow.put(rowIterator.key(), newValue);
                }
            }
            // Replacing the value of a key that already exists is not a structural change to the
            // HashMap, so iterating its entrySet can continue.
            entries.put(i.getKey(), resultRow);
        }
        return this;
    }

    /**
     * Set all entries to zero.
     */
    public void zero()
    {
        // Drops every row map, so even empty rows are gone.
        entries.clear();
        nnz = 0;
    }

    private double l1Norm() {
        double result = 0d;

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                // Sum of absolute stored values: -1 and 2 give 3.
                result += Math.abs(rowIterator.value());
            }
        }
        return result;
    }

    private double l2Norm() {
        double result = 0d;

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                result += Math.pow(rowIterator.value(), 2);
            }
        }
        // Square root of the sum of squares: 3 and 4 give 5.
        return Math.sqrt(result);

    }

    public void replaceData(DoubleUnaryOperator doubleUnaryOperator) {
        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            SparseRow row = i.getValue();

            SparseRow resultRow = new SparseRow(row.size());
            OpenIntToDoubleHashMap.Iterator rowIterator = row.iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                // Only stored entries pass through the operator, so implicit zeros stay zero even
                // when the operator maps 0 to something else.
                double newValue = doubleUnaryOperator.applyAsDouble(rowIterator.value());
                if (newValue == 0) {
                    // A result of zero is removed, keeping only non-zero values stored.
                    nnz--;
                } else {
                    resultRow.put(rowIterator.key(), newValue);
                }
            }
            entries.put(i.getKey(), resultRow);
        }
    }

    public OpenIntToDoubleHashMap.Iterator iterator() {
        // An empty array yields an empty iterator, so row 0 need not exist.
        if (nnz == 0) {
            return new SparseRow().iterator();
        } else if (nRows == 1) {
            // With nnz above zero in a one-row array, row 0 is present.
            return entries.get(0).iterator();
        } else {
            throw new UnsupportedOperationException("Iterator is not implemented for matrix");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder res = new StringBuilder("{");

        for (Map.Entry<Integer, SparseRow> i : entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = i.getValue().iterator();
            while (rowIterator.hasNext()) {
                rowIterator.advance();
                // Each stored entry prints as row,col=value followed by a space, for example
                // {0,2=1.5 }.
                res.append(i.getKey() + "," + rowIterator.key() + "=" + rowIterator.value() + " ");
            }
        }
        res.append("}");
        return res.toString();
    }
}

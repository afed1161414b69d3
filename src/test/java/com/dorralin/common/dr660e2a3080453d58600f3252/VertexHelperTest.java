/*
 * Exercises VertexHelper's static helpers. The array readers run on one shared stream, so each
 * read must consume exactly its own bytes for the next to line up, and a trailing int confirms
 * this at the end. The logistic and logit links are checked at their extreme inputs. nan_to_num
 * and vec_copy are checked on dense and sparse arrays in both double and float precision.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorralin.common.dr660e2a3080453d58600f3252.util.DRListReader;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class VertexHelperTest {

    @Test
    void arrayReadersTakeACountOnlyForLengthMinusOne() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2); out.writeInt(7); out.writeInt(8);           // int[] with count
        out.writeDouble(1.5); out.writeDouble(2.5);                  // 2 doubles, no count
        out.writeInt(1); out.writeShort(4);                          // short[] with count
        out.writeFloat(0.5f);                                        // 1 float, no count
        out.writeInt(1); out.writeLong(9L);                          // long[] with count
        out.writeInt(42);
        // Every reader below consumes from this one stream, in the order the values were written.
        DRDataInputStream dis = new DRDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        // DRListReader reads its own count before the values.
        assertEquals(List.of(7, 8), DRListReader.readIntArray(dis));
        // A given length of 2 means no count is read from the stream.
        assertArrayEquals(new double[]{1.5, 2.5}, VertexHelper.readDoubleArray(dis, 2));
        // A length of -1 makes the reader take the count from the stream, here 1.
        assertArrayEquals(new short[]{4}, VertexHelper.readShortArray(dis, -1));
        assertArrayEquals(new float[]{0.5f}, VertexHelper.readFloatArray(dis, 1));
        assertEquals(List.of(9L), DRListReader.readLongArray(dis));
        // A length of 0 reads nothing, so the next int is still 42.
        assertEquals(0, VertexHelper.readIntArray(dis, 0).length);
        // Reaching 42 shows that each earlier read consumed exactly the bytes written for it.
        assertEquals(42, dis.readInt());
    }

    @Test
    void linkFunctionsAtTheirEdges() {
        // For very large or very small inputs, logistic saturates to exactly 1.0 and 0.0 rather
        // than giving NaN.
        assertEquals(0.5, VertexHelper.logistic(0.0));
        assertEquals(1.0, VertexHelper.logistic(1000.0));
        assertEquals(0.0, VertexHelper.logistic(-1000.0));
        assertEquals(0.8, VertexHelper.logistic(VertexHelper.logit(0.8)), 1e-12);

        // Unclipped logit gives infinities at the ends of 0 to 1.
        assertEquals(Double.NEGATIVE_INFINITY, VertexHelper.logit(0.0));
        assertEquals(Double.POSITIVE_INFINITY, VertexHelper.logit(1.0));
        assertEquals(0.0, VertexHelper.logit(0.5));

        // clipped_logit clamps its input to 1e-6 at the low end and symmetrically at the high end;
        // inside that range it equals logit.
        assertEquals(VertexHelper.logit(1e-6), VertexHelper.clipped_logit(0.0));
        assertEquals(-VertexHelper.clipped_logit(0.0), VertexHelper.clipped_logit(1.0), 1e-9);
        assertEquals(VertexHelper.logit(0.3), VertexHelper.clipped_logit(0.3));
    }

    @Test
    void nanToNumAndVecCopyFollowThePrecision() {
        SparseDoubleArray sparse = new SparseDoubleArray(3);
        sparse.set(0, Double.NaN);
        sparse.set(1, Double.POSITIVE_INFINITY);
        // With true (float precision), NaN becomes the given 0.0 and positive infinity becomes
        // Float.MAX_VALUE.
        VertexHelper.nan_to_num(sparse, 0.0, true);
        assertEquals(0.0, sparse.get(0));
        assertEquals(Float.MAX_VALUE, sparse.get(1));
        // Only the Float.MAX_VALUE entry is counted as stored; the NaN replaced by 0.0 is not.
        assertEquals(1, sparse.getNnz());

        DenseDoubleArray src = new DenseDoubleArray(3);
        src.set(1, 0.1);
        src.set(2, Double.NEGATIVE_INFINITY);
        DenseDoubleArray dest = new DenseDoubleArray(4);
        // Copies 2 values from index 1 of src to index 2 of dest; with both flags false, infinity
        // is copied unchanged.
        VertexHelper.vec_copy(src, 1, dest, 2, 2, false, false);
        assertArrayEquals(new double[]{0, 0, 0.1, Double.NEGATIVE_INFINITY}, dest.getData());
        // The last flag set to true rounds the copied value to float.
        VertexHelper.vec_copy(src, 1, dest, 0, 1, false, true);
        assertEquals((float) 0.1, dest.get(0));
        // In double precision, negative infinity becomes -Double.MAX_VALUE.
        VertexHelper.nan_to_num(dest, 0.0, false);
        assertEquals(-Double.MAX_VALUE, dest.get(3));
    }
}

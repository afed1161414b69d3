/*
 * Reads length-prefixed arrays from a DRDataInputStream and wraps them as DRArrayList values. The
 * long, int and double readers pass the decoding to VertexHelper and box the primitives. The date
 * reader reads an int count and then that many longs itself, converting each through TimeUtils
 * with the caller's format.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.util;

import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.VertexHelper;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

public class DRListReader {

    public static DRList<Long> readLongArray(DRDataInputStream dis) throws IOException {

        // Boxing is required because DRArrayList only accepts Comparable object element types.
        return new DRArrayList<Long>(Arrays.stream(VertexHelper.readLongArray(dis, -1))
                .boxed()
                .collect(Collectors.toList())
        );
    }

    public static DRList<Integer> readIntArray(DRDataInputStream dis) throws IOException {
        return new DRArrayList<>(Arrays.stream(VertexHelper.readIntArray(dis, -1))
                .boxed()
                .collect(Collectors.toList())
        );
    }

    /**
     * Reads value array of dates and converts it to Unix epoch time
     */
    public static DRList<Long> readDateArray(DRDataInputStream dis, String dateFormat) throws IOException {
        DRList<Long> dates = new DRArrayList<>();
        // A count of zero or below skips the loop and returns an empty list.
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            long datePython = dis.readLong();
            dates.add(TimeUtils.toMilliseconds(datePython, dateFormat));
        }
        return dates;
    }

    public static DRList<Double> readDoubleArray(DRDataInputStream dis) throws IOException {
        return new DRArrayList<>(Arrays.stream(VertexHelper.readDoubleArray(dis, -1))
                .boxed()
                .collect(Collectors.toList())
        );
    }
}

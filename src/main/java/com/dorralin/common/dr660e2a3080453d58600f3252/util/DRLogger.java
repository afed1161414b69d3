/*
 * Builds text summaries of date lists, list differences and data records, and hands each one to
 * log. Every logging method except logD first checks the compile-time enabled flag, which is
 * false, so those methods return at once. logD always builds its string. The class is a
 * serializable singleton, reached through getInstance.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.util;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DoubleArray;
import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.SparseDoubleArray;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class DRLogger implements Serializable {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Cap on printed entries. The loops break once i exceeds it, so up to 1001 entries (indices 0
     * to 1000) are written, while the count line still gives the full size.
     */
    public static final int LIST_SIZE_LIMIT_TO_PRINT = 1000;
    public static final boolean enabled = false;

    private static final long serialVersionUID = 1L;
    private static final Path path = Paths.get(System.getProperty("user.home") + "/workspace/scoring-code/log.txt");

    private final static DRLogger instance = new DRLogger();

    private DRLogger(){}

    public static DRLogger getInstance() {
        return instance;
    }

    public void log(Object value) {
        if (!enabled)
            return;
    }

    public void logDates(String msg, DRList<Long> dates) {
        if (!enabled)
            return;
        // Capacity guess: dates.size() times 9, the length of a short sample entry with its comma.
        // Longer formatted dates simply make the builder grow.
        StringBuilder sb = new StringBuilder(dates.size() * "2017-1-1,".length());
        sb.append(msg + "=");
        for (int i = 0; i < dates.size(); i++) {
            if (i > LIST_SIZE_LIMIT_TO_PRINT) {
                break;
            }
            String date = TimeUtils.toFormat(dates.get(i), DATE_FORMAT);
            sb.append(date + ", ");
        }
        sb.append("\n");
        sb.append("count=" + dates.size());
        log(sb);
    }

    public void logPythonTimeUnit(String msg, DRList<Long> dates) {
        if (!enabled)
            return;
        // Capacity guess: 11 characters per entry, the length of a ten-digit number plus a comma.
        StringBuilder sb = new StringBuilder(dates.size() * "1234567890,".length());
        sb.append(msg + "=");
        for (int i = 0; i < dates.size(); i++) {
            if (i > LIST_SIZE_LIMIT_TO_PRINT) {
                break;
            }
            String date = TimeUtils.toDorraLinUnits(dates.get(i), DATE_FORMAT) + "";
            sb.append(date + ", ");
        }
        sb.append("\n");
        sb.append("count=" + dates.size());
        log(sb);
    }

    public void logDiff(String msg, DRList<?> input, DRList<?> output) {
        if (!enabled)
            return;

        StringBuilder sb = new StringBuilder("-----------------------\n");
        sb.append("-----------------------\n");
        sb.append(msg);
        sb.append("\n");
        sb.append("input=");
        sb.append(input.size());
        sb.append(" ");
        sb.append("output=");
        sb.append(output.size());
        sb.append(compare(input, output));
        log(sb);
    }

    /**
     * Walks input up to the print cap and appends a newline for each index, then adds text only
     * for differences. For input [1, 2, 3] against output [1, 5], it yields a blank line, [1]=2 vs
     * 5, and [2]=3 vs missing. Equal values, two nulls, and extra output entries past the end of
     * input add nothing.
     */
    private String compare(DRList<?> input, DRList<?> output) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.size(); i++) {
            if (i > LIST_SIZE_LIMIT_TO_PRINT) {
                break;
            }
            result.append("\n");
            if (i < output.size()) {
                if (input.get(i) != null && !input.get(i).equals(output.get(i))) {
                    result.append("[" + i + "]=" + input.get(i));
                    result.append(" vs " + output.get(i));
                } else if (input.get(i) == null && output.get(i) != null) {
                    result.append("[" + i + "]=" + input.get(i));
                    result.append(" vs " + output.get(i));
                }
            }
            else {
                result.append("[" + i + "]=" + input.get(i));
                result.append(" vs " + "missing");
            }
        }
        return result.toString();
    }

    /**
     * Converts a raw timestamp with TimeUtils.toMilliseconds using the fixed yyyy-MM-dd format.
     */
    protected long getTimeStamp(long timestamp) {
        return TimeUtils.toMilliseconds(timestamp, DATE_FORMAT);
    }

    public void logBaseDataStructure(IEnumerable<BaseDataStructure> in) {
        if (!enabled)
            return;
    }

    /**
     * Has no enabled check, so the string is built on every call before log is reached.
     */
    public void logD(BaseDataStructure bd) {
        DoubleArray d = bd.d;
        StringBuilder dataInfo = new StringBuilder("d=");
        if (d != null) {
            // Sparse data prints its values and their column indices as two arrays, while dense
            // data prints only its values. A null d leaves just d= in front of the other fields.
            if (d.isSparse()) {
                dataInfo.append(Arrays.toString(((SparseDoubleArray)d).getData()));
                dataInfo.append(", i=");
                dataInfo.append(Arrays.toString(((SparseDoubleArray)d).getColIndices()));
            }
            else {
                dataInfo.append(Arrays.toString(((DenseDoubleArray)d).getData()));
            }
        }
        dataInfo.append(", fd=" + bd.forecast_distance);
        dataInfo.append(", target=" + bd.target);
        dataInfo.append(", timestamp=" + bd.timestamp);
        dataInfo.append(", seriesId=" + bd.seriesId);
        dataInfo.append(", naive_prediction=" + bd.naive_prediction);
        log(dataInfo);
    }

}

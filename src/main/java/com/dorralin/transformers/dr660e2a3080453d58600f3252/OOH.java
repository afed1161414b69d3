package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One-hot encodes the string columns: the known category of column j sets its output column to 1.
 * A category not seen in training leaves all of that column's outputs at 0.
 */
public class OOH extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    /**
     * Per input column, category to output column index (indices count across all columns).
     */
    private List<Map<String, Integer>> categories;

    public OOH() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        // One map per string input column, read in column order.
        int count = dis.readInt();
        categories = new ArrayList<>(count);
        for (int j = 0; j < count; j++) {
            categories.add(dis.readStringIntMap());
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // Only cells of known categories are written, so out.d must start as zeros.
        for (int j = 0; j < categories.size(); j++) {
            Integer index = categories.get(j).get(in.s[j]);
            if (index != null) {
                // The index is an absolute output position. Duplicate categories across columns
                // with the same index would set the same cell.
                out.d.set(index, 1.0);
            }
        }
    }
}

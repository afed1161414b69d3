package com.dorralin.transformers.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.StrIntHashMap;

/**
 * One-hot encodes the string columns: the known category of column j sets its output column to 1.
 * A category not seen in training leaves all of that column's outputs at 0.
 */
public class OOH extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    /**
     * Per input column, category to output column index (indices count across all columns).
     */
    private StrIntHashMap[] categories;

    public OOH() {
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        categories = new StrIntHashMap[dis.readInt()];
        for (int j = 0; j < categories.length; j++) {
            categories[j] = new StrIntHashMap();
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                String key = dis.readString();
                categories[j].put(key, dis.readInt());
            }
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // Only cells of known categories are written, so out.d must start as zeros.
        for (int j = 0; j < categories.length; j++) {
            Integer index = categories[j].get(in.s[j]);
            if (index != null) {
                out.d.set(index, 1.0);
            }
        }
    }
}

/*
 * Provides the default batch transform. For each input row it takes an output row from the
 * supplier, fills it with the single-row transform and returns it. Checked exceptions are rethrown
 * as RuntimeException with the cause attached.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.function.Supplier;

public abstract class BaseTransformer extends AbstractDRTask implements Transformer {
    private static final long serialVersionUID = 1L;

    @Override
    public IEnumerable<BaseDataStructure> transform(
            IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return in.map(
            row -> {
                BaseDataStructure output;
                try {
                    output = initializeOutput.get();
                    transform(row, output);
                    return output;
                } catch (Exception e) {
                    throw new RuntimeException("Something went wrong", e);
                }
            });
    }
}

/*
 * Defines components that transform one row into an output row the caller supplies, or a sequence
 * of rows into outputs drawn from a Supplier.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.function.Supplier;

public interface Transformer {
    void transform(BaseDataStructure input, BaseDataStructure output) throws Exception;
    IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> output) throws Exception;
}

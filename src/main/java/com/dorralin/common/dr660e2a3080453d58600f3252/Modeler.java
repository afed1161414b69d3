/*
 * Defines components that write predict, margin or transform results for an input row into an
 * output row the caller supplies. The batch forms take a Supplier from which output structures are
 * obtained and return an IEnumerable of them.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.function.Supplier;

public interface Modeler {
    void predict(BaseDataStructure input, BaseDataStructure output) throws Exception;
    void predict_margin(BaseDataStructure input, BaseDataStructure output) throws Exception;
    void transform(BaseDataStructure input, BaseDataStructure output) throws Exception;
    IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> outputFactory) throws Exception;
    IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> outputFactory) throws Exception;
    IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> outputFactory) throws Exception;
}

/*
 * Defines models that score data, with each of five prediction kinds offered for a single row and
 * for an IEnumerable of rows.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

public interface Estimator {
    /**
     * The single-row and batch overloads share method names, so an implementation has to supply
     * both forms of each.
     */
    double predict(BaseDataStructure row) throws Exception;
    double predict_proba(BaseDataStructure row) throws Exception;
    double[] predict_multi(BaseDataStructure row) throws Exception;
    double predict_margin(BaseDataStructure row) throws Exception;
    double[] predict_margin_multi(BaseDataStructure row, boolean transform) throws Exception;
    IEnumerable<Double> predict(IEnumerable<BaseDataStructure> data) throws Exception;
    IEnumerable<Double> predict_proba(IEnumerable<BaseDataStructure> data) throws Exception;
    IEnumerable<double[]> predict_multi(IEnumerable<BaseDataStructure> data) throws Exception;
    IEnumerable<Double> predict_margin(IEnumerable<BaseDataStructure> data) throws Exception;
    IEnumerable<double[]> predict_margin_multi(IEnumerable<BaseDataStructure> data, boolean transform) throws Exception;
}

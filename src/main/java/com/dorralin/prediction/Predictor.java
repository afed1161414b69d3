package com.dorralin.prediction;

/**
 * Interface of the model predictors
 */
@Deprecated
public interface Predictor {
    /**
     * Legacy scoring of one Row into a single double, declared to throw any Exception.
     */
    double score(Row test_row) throws Exception;
    String[] get_double_predictors();
    String[] get_string_predictors();
}

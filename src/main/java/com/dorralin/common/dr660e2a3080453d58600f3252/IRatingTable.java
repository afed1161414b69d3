/*
 * Exposes a rating table's double and string predictor names, as arrays and as name-to-integer
 * maps, and accepts a ParameterLoader.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.util.Map;

public interface IRatingTable {
    void setParameterLoader(ParameterLoader parameterLoader);
    Map<String, Integer> getDoublePredictorsMap();
    Map<String, Integer> getStringPredictorsMap();

    String[] getDoublePredictors();
    String[] getStringPredictors();
}

package com.dorralin.general.dr660e2a3080453d58600f3252;

/**
 * Checks of a single vertex.
 */
public class CheckVertex {

    /**
     * Layout of a vertex input or output: the value counts, storage kind and transform type.
     */
    public static class BaseParam {
        /**
         * A plain holder with public fields and no checks. The counts and flags are taken exactly
         * as set.
         */
        public boolean isSparse;
        public boolean isSinglePrecision;
        public int numDouble;
        public int numString;
        public boolean hasPredictionsToBoost;
        public String inputTransformType;
    }
}

/*
 * Integer codes for transformation kinds, gathered into SUPPORTED_TRANSFORMS.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TransformationEnum {
    public static final int VAR_TYPE = 2;
    public static final int USER_DEFINED= 1;
    public static final int TEXT_SIMILARITY = 600;
    public static final int DATE_DURATION = 997;
    public static final int INTERACTION_FEATURE=850;

    /**
     * Holds all five codes, so contains(850) is true and any other code gives false.
     */
    public static Set<Integer> SUPPORTED_TRANSFORMS = new HashSet<>(Arrays.asList(VAR_TYPE, USER_DEFINED, TEXT_SIMILARITY, DATE_DURATION, INTERACTION_FEATURE));
}

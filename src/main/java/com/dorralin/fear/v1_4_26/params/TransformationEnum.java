/*
 * Gives integer ids to transform kinds and gathers all five of them in SUPPORTED_TRANSFORMS for
 * membership checks.
 */
package com.dorralin.fear.v1_4_26.params;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains IDs of different transformations supported by the runtime engine.
 *
 */
public class TransformationEnum implements Serializable {
    public static final int VAR_TYPE = 2;
    public static final int USER_DEFINED = 1;
    public static final int TEXT_SIMILARITY = 600;
    public static final int DATE_DURATION = 997;
    public static final int INTERACTION_FEATURE = 850;

    /**
     * The ids are boxed to Integer, so contains(600) is true and contains(3) is false.
     */
    public static Set<Integer> SUPPORTED_TRANSFORMS = new HashSet<>(Arrays.asList(
        VAR_TYPE,
        USER_DEFINED,
        TEXT_SIMILARITY,
        DATE_DURATION,
        INTERACTION_FEATURE
    ));
}

package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import java.io.Serializable;

/**
 * Base class for feature transforms
 *
 *
 */
class BaseFeatureTransform implements Serializable {

    /**
     * Set once at construction; subclasses read it through getFeatureName.
     */
    private final String name;
    private final String[] parents;

    /**
     * Constructor
     *
     * @param name the feature name
     * @param parents an array of parent features names. can be null
     */
    BaseFeatureTransform(String name, String... parents) {
        this.name = name;
        // The array is stored as given, not copied, so a caller that later changes its array also
        // changes what getParents returns.
        this.parents = parents;
    }

    protected String getFeatureName() {
        return name;
    }

    protected String[] getParents() {
        return parents;
    }
}

/*
 * Holds the output feature name and the ordered input names for the concrete transforms here,
 * which pass them through this constructor and expose them through getName and getParents.
 */
package com.dorralin.fear.feature.transform;

import java.io.Serializable;

class BaseFeatureTransform implements Serializable {

    private final String name;
    /**
     * The array is kept as received, and its index order is the order in which subclasses read
     * inputs from FeatureSource.
     */
    private final String[] parents;


    BaseFeatureTransform(String name, String... parents) {
        this.name = name;
        this.parents = parents;
    }

    protected String getFeatureName() {
        return name;
    }

    protected String[] getParents() {
        return parents;
    }

}

package com.dorralin.fear.feature.initialization;

import java.io.Serializable;

/**
 * Surrogate class which holds name for initialized feature.
 */
class BaseFeatureInitialization implements Serializable {
    /**
     * The name is final and set once. Every subclass reports it both as the initialization name
     * and as the created feature's name.
     */
    private final String name;

    /**
     * Construct new BaseFeatureInitialization
     *
     * @param name The initialized feature name
     */
    BaseFeatureInitialization(String name) {
        this.name = name;
    }

    /**
     * Protected rather than public, so each FeatureInitialization implementation exposes the name
     * through its own getName().
     */
    protected String getFeatureName() {
        return this.name;
    }
}

/*
 * Holds the feature name shared by every initialization in this package, and marks them
 * Serializable.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import java.io.Serializable;

class BaseFeatureInitialization implements Serializable {

    private final String name;

    BaseFeatureInitialization(String name) {
        this.name = name;
    }

    protected String getFeatureName() {
        return name;
    }
}

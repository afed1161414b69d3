package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;

/**
 * Initialization for features which take value from dataset  by index.
 */
abstract class BaseArrayFeatureInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    /**
     * Fixed at construction, so every call to initialize(bsd) reads the same slot of each data
     * structure.
     */
    protected final int index;

    /**
     * Construct new BaseArrayFeatureInitialization
     *
     * @param name The initialized feature name
     * @param index The index inside BSD array that will be used for initialization
     */
    BaseArrayFeatureInitialization(String name, int index) {
        super(name);
        this.index = index;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public Feature initialize(BaseDataStructure bsd) {
        // Delegates with the stored index, so subclasses only decide which array to read and which
        // Feature to build. The index is not checked here, so an out-of-range index fails at the
        // array or list access.
        return initialize(bsd, this.index);
    }

    /**
     * Initialize a feature. Returns initialized feature that could be passed to FeatureProcess to run a computation
     *
     * @param bsd {@link BaseDataStructure} containing dataset payload
     * @param index index of the data point in dataset
     * @return {@link Feature} representing input data point
     */
    protected abstract Feature initialize(BaseDataStructure bsd, int index);
}

package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;

/**
 * Transformation of one or many features into a new feature.
 */
public interface FeatureTransform {

    /**
     * @return name of feature transform that will be result name of produced feature.
     */
    String getName();

    /**
     * @return source features, which serve as input there transformation started.
     */
    String[] getParents();

    /**
     * Transforms required features to result.
     *
     * @param features required features provided by {@link #getParents()}
     * @return result value of transformation
     */
    Feature transform(FeatureSource features);

}

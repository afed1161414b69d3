package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

/**
 * A feature transform.
 *
 *
 */
public interface FeatureTransform {

    /**
     * Gets the name of this transform.
     *
     * @return the name of this transform
     */
    String getName();

    /**
     * Gets the names of the parents.
     * @return an array of parent names. Can be null.
     */
    String[] getParents();

    /**
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    Feature transform(FeatureSource features);
}

package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

import java.util.Set;

/**
 * InflatedValues transform.
 *
 */
public class InflatedValuesTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    private final FeatureTransformType transformType;
    private final Set<Double> inflatedValues;

    /**
     * Constructor
     *
     * @param name the feature name
     * @param parent the parent feature name
     * @param transformType the transform type
     * @param inflatedValues the inflated values in the DataSource
     */
    public InflatedValuesTransform(String name, String parent, FeatureTransformType transformType, Set<Double> inflatedValues) {
        super(name, parent);
        this.transformType = transformType;
        this.inflatedValues = inflatedValues;
    }

    /**
     * Gets the name of this transform.
     * @return the name of this transform
     */
    @Override
    public String getName() {
        return getFeatureName();
    }

    /**
     * Gets the parent name.
     * @return the parent name
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * Transform the passed feature value.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {

        // The value is boxed so that the set lookup uses Double.equals, under which NaN matches
        // NaN and 0.0 does not match -0.0.
        Double value = features.get(0).getDoubleValue();
        Feature result = null;
        // Any other transform type leaves the result null.
        switch(transformType) {
            case INFLATED_VALUES:
                result = new NumericFeature(getFeatureName(), (inflatedValues.contains(value) ? 1.0 : 0.0));
                break;
            case MASK_INFLATED_VALUES:
                // A matched value becomes NaN, so it reads as missing further on.
                result = new NumericFeature(getFeatureName(), (inflatedValues.contains(value) ? Double.NaN : value));
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("%s - INFLATED_VALUES(%S)", getName(), getParents()[0]);
    }
}

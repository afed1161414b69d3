/*
 * Checks a single numeric input against a set of designated values. Depending on transformType, it
 * either flags membership as 1.0 or 0.0, or masks members to NaN. Unlike most transforms here, the
 * class and its constructor are public.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.FeatureTransformType;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

import java.util.Set;

public class InflatedValuesTransform extends BaseFeatureTransform implements FeatureTransform {

    private static final long serialVersionUID = 1L;

    private final FeatureTransformType transformType;
    /**
     * For a set that compares with equals, membership follows Double.equals, so a NaN entry
     * matches NaN inputs and 0.0 does not match -0.0.
     */
    private final Set<Double> inflatedValues;

    public InflatedValuesTransform(
            String name,
            String parent,
            FeatureTransformType transformType,
            Set<Double> inflatedValues
    ) {
        super(name, parent);
        this.transformType = transformType;
        this.inflatedValues = inflatedValues;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Boxing here lets the set lookup compare Double objects directly.
        Double value = features.get(0).getDoubleValue();

        Feature result = null;
        switch (transformType) {
            // Emits 1.0 when the input is in the set and 0.0 otherwise; for example, with the set
            // {0.0, -1.0}, an input of -1.0 gives 1.0.
            case INFLATED_VALUES:
                result = new NumericFeature(getFeatureName(), inflatedValues.contains(value) ? 1.0 : 0.0);
                break;
            // Replaces set members with NaN and passes every other value through unchanged.
            case MASK_INFLATED_VALUES:
                result = new NumericFeature(getFeatureName(), inflatedValues.contains(value) ? Double.NaN : value);
                break;
            // Other types leave result null.
            default:
                break;
        }

        return result;
    }

}

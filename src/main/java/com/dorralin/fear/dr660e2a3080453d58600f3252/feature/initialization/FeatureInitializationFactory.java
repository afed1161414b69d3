/*
 * Single public entry point for creating the package-private initializations. Each method returns
 * a new instance configured with the given name, and where it applies, a column index and format.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

import java.util.function.Function;

public class FeatureInitializationFactory {


    public FeatureInitialization getMissingFeatureInitialization(String featureName) {
        return new MissingFeatureInitialization(featureName);
    }

    /**
     * The index selects a position in bsd.d, not in the text array bsd.s.
     */
    public FeatureInitialization getNumericFeatureInitialization(String featureName, int index) {
        return new NumericFeatureInitialization(featureName, index);
    }

    /**
     * The index selects a position in the text array bsd.s.
     */
    public FeatureInitialization getStringFeatureInitialization(String featureName, int index) {
        return new StringFeatureInitialization(featureName, index);
    }

    public FeatureInitialization getDateFeatureInitialization(String featureName, int index, String format) {
        return new DateFeatureInitialization(featureName, index, format);
    }

    /**
     * Takes no index, because the date comes from bsd.timestamp instead of a column.
     */
    public FeatureInitialization getDateSpecialInitialization(String featureName, String format) {
        return new DateFromTimestampInitialization(featureName, format);
    }

    public FeatureInitialization getPercentageFeatureInitialization(String featureName, int index) {
        return new PercentageFeatureInitialization(featureName, index);
    }

    /**
     * The index selects a text cell in bsd.s, and the format is passed to CurrencyFeature
     * unchanged.
     */
    public FeatureInitialization getCurrencyFeatureInitialization(String featureName, int index, String format) {
        return new CurrencyFeatureInitialization(featureName, index, format);
    }

    public FeatureInitialization getLengthFeatureInitialization(String featureName, int index) {
        return new LengthFeatureInitialization(featureName, index);
    }

    /**
     * Always passes true, so the result is NUMERIC and casts bsd.target to Double when
     * initialized.
     */
    public FeatureInitialization getNumericTargetInitialization(String featureName) {
        return new TargetFeatureInitialization(featureName, true);
    }

    /**
     * Reads bsd.seriesId and yields a STRING feature.
     */
    public FeatureInitialization getSeriesIdInitialization(String featureName) {
        return new SeriesIdFeatureInitialization(featureName);
    }

    /**
     * Reads bsd.weight and yields a NUMERIC feature.
     */
    public FeatureInitialization getWeightInitialization(String featureName) {
        return new WeightFeatureInitialization(featureName);
    }


    /**
     * The declared type is taken on trust: the function's result is not checked against it.
     */
    public FeatureInitialization getCustomInitialization(String featureName, Feature.Type type, Function<BaseDataStructure, Feature> initialization) {
        return new CustomFeatureInitialization(featureName, type, initialization);
    }
}

package com.dorralin.fear.feature.initialization;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;

import java.util.function.Function;

/**
 * Class that returns feature initializations
 */
public class FeatureInitializationFactory {

    /**
     * Construct new FeatureInitializationFactory
     */
    public FeatureInitializationFactory() {
    }

    /**
     * Returns initialization object for missing feature
     *
     * @param name Feature name
     * @return initialization
     */
    public FeatureInitialization getMissingFeatureInitialization(String name) {
        // The returned initialization never reads bsd, so it works for columns absent from the
        // dataset.
        return new MissingFeatureInitialization(name);
    }

    /**
     * Returns initialization object for numeric feature
     *
     * @param name  Feature name
     * @param index The index inside BSD array that will be used for initialization
     * @return initialization
     */
    public FeatureInitialization getNumericFeatureInitialization(String name, int index) {
        // Numeric values come from the list d. The string-based kinds instead use index into the
        // array s, so the same index can refer to different columns.
        return new NumericFeatureInitialization(name, index);
    }

    /**
     * Returns initialization object for string feature
     *
     * @param name  Feature name
     * @param index The index inside BSD array that will be used for initialization
     * @return initialization
     */
    public FeatureInitialization getStringFeatureInitialization(String name, int index) {
        // The index refers to the string array s.
        return new StringFeatureInitialization(name, index);
    }

    /**
     * Returns initialization object for datetime feature
     *
     * @param name   Feature name
     * @param index  The index inside BSD array that will be used for initialization
     * @param format String format of date feature dataset column
     * @return initialization
     */
    public FeatureInitialization getDateFeatureInitialization(String name, int index, String format) {
        // The format is passed unvalidated and is used only when a DateFeature is built.
        return new DateFeatureInitialization(name, index, format);
    }

    /**
     * Returns initialization object for percentage feature
     *
     * @param name  Feature name
     * @param index The index inside BSD array that will be used for initialization
     * @return initialization
     */
    public FeatureInitialization getPercentageFeatureInitialization(String name, int index) {
        // The index refers to the string array s. No format is taken.
        return new PercentageFeatureInitialization(name, index);
    }

    /**
     * Returns initialization object for currency feature
     *
     * @param name   Feature name
     * @param index  The index inside BSD array that will be used for initialization
     * @param format String format of currency feature dataset column
     * @return initialization
     */
    public FeatureInitialization getCurrencyFeatureInitialization(String name, int index, String format) {
        // The format is passed unvalidated, as for dates.
        return new CurrencyFeatureInitialization(name, index, format);
    }

    /**
     * Returns initialization object for length feature
     *
     * @param name  Feature name
     * @param index The index inside BSD array that will be used for initialization
     * @return initialization
     */
    public FeatureInitialization getLengthFeatureInitialization(String name, int index) {
        // The index refers to the string array s.
        return new LengthFeatureInitialization(name, index);
    }

    /**
     * Returns initialization object for numeric target feature
     *
     * @param name Feature name
     * @return initialization
     */
    public FeatureInitialization getNumericTargetInitialization(String name) {
        // Always passes true, so the target is cast to Double. No factory method here creates a
        // string target.
        return new TargetFeatureInitialization(name, true);
    }

    /**
     * Returns initialization object for series id feature
     *
     * @param name Feature name
     * @return initialization
     */
    public FeatureInitialization getSeriesIdInitialization(String name) {
        // Reads bsd.seriesId rather than any indexed column, so no index is needed.
        return new SeriesIdFeatureInitialization(name);
    }

    /**
     * Returns initialization object for weight feature
     *
     * @param name Feature name
     * @return initialization
     */
    public FeatureInitialization getWeightInitialization(String name) {
        // Reads bsd.weight rather than any indexed column.
        return new WeightFeatureInitialization(name);
    }

    /**
     * Returns initialization of custom feature
     *
     * @param name           Feature name
     * @param type           One of {@link Feature.Type}
     * @param initialization Function from {@link com.dorralin.common.BaseDataStructure} to {@link Feature}
     * @return initialization
     */
    public FeatureInitialization getCustomInitialization(String name, Feature.Type type, Function<BaseDataStructure, Feature> initialization) {
        // The caller must make type consistent with what the function produces. This is not
        // checked.
        return new CustomFeatureInitialization(name, type, initialization);
    }
}

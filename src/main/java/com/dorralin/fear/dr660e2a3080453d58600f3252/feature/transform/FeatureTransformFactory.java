package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Factory class for feature transforms.
 *
 *
 */
public class FeatureTransformFactory {

    /**
     * Constructor for string/imputation transforms that produce numerical values.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param string_parent name of feature to be used as source of transform
     * @param string_replacement imputation and fallback value when parsing string_parent fails.
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getStringToNumericTransform(String name, String string_parent,
                                                               double string_replacement) {
        // The replacement value is used both for missing input and when parsing fails.
        return new StringToNumericFeatureTransform(name, string_parent, string_replacement);
    }

    /**
     * Constructor for transforms that map numeric values.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name of feature to be used as source of transform
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getNumericToNumericTransform(String name, String parent) {
        return new NumericToNumericFeatureTransform(name, parent);
    }

    /**
     * Constructor for transforms that map string values to string values.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name of feature to be used as source of transform
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getStringToStringTransform(String name, String parent) {
        return new StringToStringFeatureTransform(name, parent);
    }

    /**
     * Constructor for transform that maps numeric to string values.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name of feature to be used as source of transform
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getDoubleToStringTransform(String name, String parent) {
        return new NumericToStringFeatureTransform(name, parent);
    }

    /**
     * Constructor for transforms that map time values to cyclic values, i.e.: hour of day or week
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent name of feature to be used as source of transform
     * @param cycle Description of which cycle is being applied. Only supported value is 'week'
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getHourBasedTransform(String name, String parent, String cycle) {
        // The argument order changes here: the constructor takes cycle before parent.
        return new HourBasedTransform(name, cycle, parent);
    }

    /**
     * Constructor for date to double transform.
     *
     * @param transformName proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param inputFeatureName name of feature to be used as source of transform
     * @param dateKey a character identifying which part of the date to use as value.
     * @param dateKeyFallback the value to use when transforms fail.
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getDateToDoubleTransform(String transformName, String inputFeatureName,
                                                       char dateKey, double dateKeyFallback) {
        // The argument order changes here: the constructor takes the fallback before the date key.
        return new DateToNumericFeatureTransform(transformName, inputFeatureName, dateKeyFallback, dateKey);
    }

    /**
     * Constructor for date to string transform.
     *
     * @param transformName proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param inputFeatureName name of feature to be used as source of transform
     * @param dateKey a character identifying which part of the date to use as value.
     * @param dateKeyFallback the value to use when transforms fail.
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getDateToStringTransform(String transformName, String inputFeatureName, char dateKey,
                                                       double dateKeyFallback) {
        // The argument order matches getDateToDoubleTransform: fallback before date key.
        return new DateToStringFeatureTransform(transformName, inputFeatureName, dateKeyFallback, dateKey);
    }

    /**
     * Constructor for string to int to string transform.
     *
     * @param transformName Name for the new transform instance.
     * @param inputFeatureName Feature to be used as the source.
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getStringToIntToStringTransform(String transformName, String inputFeatureName) {
        return new StringToIntToStringFeatureTransform(transformName, inputFeatureName);
    }

    /**
     * Constructor for int to string transform.
     *
     * @param transformName Name for the new transform instance.
     * @param inputFeatureName Feature to be used as the source.
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getIntToStringTransform(String transformName, String inputFeatureName) {
        return new IntToStringFeatureTransform(transformName, inputFeatureName);
    }

    /**
     * Constructor for user define transform
     *
     * @param transformName proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param inputFormula the formula to use as a transform
     * @param variableToFeatureNameMapping map from variable name in the formula to the feature name to use
     * @return a {@link FeatureTransform} that performs the requested action.
     */

    public FeatureTransform getUserTransform(String transformName, String inputFormula, Map<String, String> variableToFeatureNameMapping) {
        // The formula and the variable mapping are passed on unchanged.
        return new UserDefinedFeatureTransform(transformName, inputFormula, variableToFeatureNameMapping);
    }

    /**
     * Create a text similarity transform
     *
     * @param transformName proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param input1FeatureName first input feature to compare
     * @param input2FeatureName second input feature to compare
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getTextSimilarity(String transformName, String input1FeatureName, String input2FeatureName) {
        return new TextSimilarityFeatureTransform(transformName, input1FeatureName, input2FeatureName);
    }


    /**
     * Constructor for the interaction transform
     *
     * @param transformName proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param separator a string to appear between the feature values
     * @param input1FeatureName first feature to combine
     * @param input2FeatureName second feature to combine
     * @return a {@link FeatureTransform} that performs the requested action.
     */
    public FeatureTransform getInteractionTransform(String transformName, String separator, String input1FeatureName, String input2FeatureName) {
        // The separator comes before the feature names, as the constructor expects.
        return new InteractionFeatureTransform(transformName, separator, input1FeatureName, input2FeatureName);
    }

    /**
     * Transform that computes the difference between two numeric fields.
     */
    public FeatureTransform getDiffTransform(String transformName, String input1FeatureName, String input2FeatureName) {
        return new DiffFeatureTransform(transformName, input1FeatureName, input2FeatureName);
    }

    /**
     * Transform that computes the time difference between two date fields.
     */
    public FeatureTransform getDateDurationTransform(String transformName, DRTimeUnit durationUnits, String input1FeatureName, String input2FeatureName) {
        // The durationUnits value decides the output units, and DAY results are floored.
        return new DateDurationFeatureTransform(transformName, durationUnits, input1FeatureName, input2FeatureName);
    }

    /**
     * Returns a constructed transformer for calculating calendar features
     * @param transformName name for the transform
     * @param calculationType type of calculation
     * @param calendarEvents calendar object to look up events from
     * @param timeUnit used for calculation and resampling; determines units of the output
     * @param numDays used for the calendar calculation that looks numDays days into the future/past. Default is 0.
     * @return the constructed CalendarTransform
     */
    public FeatureTransform getCalendarTransform(String transformName, FeatureTransformType calculationType,
                                                        CalendarEvents calendarEvents, DRTimeUnit timeUnit, int numDays) {
        // numDays is only used by the EVENT_TYPE_NDAYS_FROM_CURRENT_DATE calculation.
        return new CalendarTransform(transformName, calculationType, calendarEvents, timeUnit, numDays);
    }

    /**
     * Returns a constructed transformer for calculating calendar features, defaults numDays to 0.
     * @param transformName name for the transform
     * @param calculationType type of calculation
     * @param calendarEvents calendar object to look up events from
     * @param timeUnit used for calculation and resampling; determines units of the output
     * @return the constructed CalendarTransform
     */
    public FeatureTransform getCalendarTransform(String transformName, FeatureTransformType calculationType,
                                                        CalendarEvents calendarEvents, DRTimeUnit timeUnit) {
        // Same as the five-argument version with numDays set to 0.
        return new CalendarTransform(transformName, calculationType, calendarEvents, timeUnit);
    }

    /**
     * Return a custom transform with a supplied static transform logic
     *
     * @param name the transform name
     * @param logic a transform logic with the signature Function<FeatureSource, Feature>
     * @param parents the parent feature names
     * @return the constructed Transform
     */
    public FeatureTransform getCustomTransform(String name, Function<FeatureSource, Feature> logic, String... parents) {
        // parents may be empty; the logic decides which features it reads.
        return new CustomFeatureTransform(name, logic, parents);
    }

    /**
     * Returns a constructed transformed to find and replace/mask inflated values
     * @param name name for the transform
     * @param parentName parent feature name
     * @param transformType type of calculation
     * @param inflatedValues set of found inflated values
     * @return the constructed InflatedValuesTransform
     */
    public FeatureTransform getInflatedValuesTransform(String name, String parentName, FeatureTransformType transformType,
                                                          Set<Double> inflatedValues) {
        // Only INFLATED_VALUES and MASK_INFLATED_VALUES produce a result; any other type returns
        // null from transform.
        return new InflatedValuesTransform(name, parentName, transformType, inflatedValues);
    }

}

/*
 * Builds this package's transform implementations and returns them as the FeatureTransform
 * interface. Each method creates a fresh instance from its arguments, and the factory holds no
 * fields, so calls do not affect one another. Several methods reorder or fill in arguments before
 * they reach the constructors.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.fear.CalendarEvents;
import com.dorralin.fear.FeatureTransformType;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Factory for creating various types of feature transforms.
 */
public class FeatureTransformFactory {

    /**
     * Empty input strings become NaN; replacement applies only to strings that fail to parse.
     */
    public FeatureTransform getStringToNumericTransform(String name, String parent, double replacement) {
        return new StringToNumericFeatureTransform(name, parent, replacement);
    }

    public FeatureTransform getNumericToNumericTransform(String name, String parent) {
        return new NumericToNumericFeatureTransform(name, parent);
    }

    public FeatureTransform getStringToStringTransform(String name, String parent) {
        return new StringToStringFeatureTransform(name, parent);
    }

    /**
     * Despite the double wording, this returns NumericToStringFeatureTransform, which prints whole
     * values without a decimal part.
     */
    public FeatureTransform getDoubleToStringTransform(String name, String parent) {
        return new NumericToStringFeatureTransform(name, parent);
    }

    /**
     * Takes date_type before replacement, while the constructor takes them in the reverse order,
     * so the two are swapped here.
     */
    public FeatureTransform getDateToDoubleTransform(String name, String parent, char date_type, double replacement) {
        return new DateToNumericFeatureTransform(name, parent, replacement, date_type);
    }

    public FeatureTransform getDateToStringTransform(String name, String parent, char date_type, double replacement) {
        return new DateToStringFeatureTransform(name, parent, replacement, date_type);
    }

    /**
     * Parses the string, truncates it to a whole number and prints it back; unparsable text
     * becomes an empty string.
     */
    public FeatureTransform getStringToIntToStringTransform(String name, String parent) {
        return new StringToIntToStringFeatureTransform(name, parent);
    }

    /**
     * Truncates numeric values toward zero before printing them; NaN becomes an empty string.
     */
    public FeatureTransform getIntToStringTransform(String name, String parent) {
        return new IntToStringFeatureTransform(name, parent);
    }

    public FeatureTransform getUserTransform(String name, String formula, Map<String, String> formulaVarToVariable) {
        return new UserDefinedFeatureTransform(name, formula, formulaVarToVariable);
    }

    public FeatureTransform getTextSimilarity(String name, String firstParent, String secondParent) {
        return new TextSimilarityFeatureTransform(name, firstParent, secondParent);
    }

    /**
     * separator comes before the two parent names, both here and in the constructor, and it joins
     * their string values in parent order.
     */
    public FeatureTransform getInteractionTransform(String name, String separator, String firstParent, String secondParent) {
        return new InteractionFeatureTransform(name, separator, firstParent, secondParent);
    }

    /**
     * The result is the first parent's value minus the second's.
     */
    public FeatureTransform getDiffTransform(String name, String firstParent, String secondParent) {
        return new DiffFeatureTransform(name, firstParent, secondParent);
    }

    /**
     * Also first minus second, in seconds or in whole days depending on both date formats.
     */
    public FeatureTransform getDateDurationTransform(String name, String firstParent, String secondParent) {
        return new DateDurationFeatureTransform(name, firstParent, secondParent);
    }

    /**
     * numberOfDays matters only for EVENT_TYPE_NDAYS_FROM_CURRENT_DATE; the four-argument overload
     * below sets it to 0.
     */
    public FeatureTransform getCalendarTransform(String name, FeatureTransformType transformType, CalendarEvents calendarEvents, DRTimeUnit timeUnit, int numberOfDays) {
        return new CalendarTransform(name, transformType, calendarEvents, timeUnit, numberOfDays);
    }

    public FeatureTransform getCalendarTransform(String name, FeatureTransformType transformType, CalendarEvents calendarEvents, DRTimeUnit timeUnit) {
        return new CalendarTransform(name, transformType, calendarEvents, timeUnit);
    }

    /**
     * The function receives the inputs named by parents, and its result is returned unchanged.
     */
    public FeatureTransform getCustomTransform(String name, Function<FeatureSource, Feature> logic, String... parents) {
        return new CustomFeatureTransform(name, logic, parents);
    }

    /**
     * Only INFLATED_VALUES and MASK_INFLATED_VALUES produce a feature; for any other type,
     * transform returns null.
     */
    public FeatureTransform getInflatedValuesTransform(String name, String parent, FeatureTransformType transformType, Set<Double> inflatedValues) {
        return new InflatedValuesTransform(name, parent, transformType, inflatedValues);
    }
}

package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

/**
 * Transform from datetime feature to integer value. The usual pattern is
 * for this to come followed by DoubleToString, though the transformation
 * doesn't have to literally be this exact parent -> feature -> feature -> parent configuration.
 * <p/>
 * The date_type describes what part of the date should be used as its value. For example,
 * year, month, day-of-month etc.
 * <p/>
 * replacement can be used with error transformation
 *
 *
 */
class DateToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {
    protected final double replacement;
    protected final char date_type;

    /**
     * Construct DateToNumericFeatureTransform.
     *
     * @param name proposed name for the final derived feature. This name may be ignored and changed when
     *             an actual new derived feature variable is generated.
     * @param parent the name of the input date feature
     * @param replacement the value to use when transforms fail.
     * @param date_type a character describing what part of the date to use as value.
     */
    DateToNumericFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent);
        this.replacement = replacement;
        this.date_type = date_type;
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
     * Gets the names of the parents.
     * @return an array of parent names. Can be null.
     */
    @Override
    public String[] getParents() {
        return super.getParents();
    }

    /**
     * Transform the passed value.
     *
     * @param features an array of parent values
     * @return a FeatureValue object with the transformed data
     */
    @Override
    public Feature transform(FeatureSource features) {

        // The cast happens outside the try block, so a parent that is not a DateFeature throws
        // here instead of using the replacement.
        DateFeature f = (DateFeature) features.get(0);
        double value;

        // Any exception from a date accessor is caught and the replacement value is used instead.
        try{

            // The codes are case sensitive; an unknown code always gives the replacement value.
            switch (date_type) {
                case 'Y':
                    value = f.getYear();
                    break;
                case 'm':
                    value = f.getMonth();
                    break;
                case 'd':
                    value = f.getDayOfMonth();
                    break;
                case 'H':
                    value = f.getHourOfDay();
                    break;
                case 'A':
                    value = f.getDayOfWeek();
                    break;
                case 'j':
                    value = f.getDayOfYear();
                    break;
                case 'U':
                    value = f.getWeek();
                    break;
                default:
                    value = replacement;
                    break;
            }
        }catch (Exception e){
            value = replacement;
        }
        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_NUMERIC(%s, \"%s\")", getFeatureName(), getParents()[0],
                toMeaningfulDescription());
    }

    /**
     * Helper method that provides meaningful description for transformer
     *
     * @return meaningful description
     */
    protected String toMeaningfulDescription() {
        // Must map the same codes as transform so that toString describes the value actually
        // produced.
        switch (date_type) {
            case 'Y':
                return "year";
            case 'm':
                return "month";
            case 'd':
                return "dayOfMonth";
            case 'H':
                return "hourOfDay";
            case 'A':
                return "dayOfWeek";
            case 'j':
                return "dayOfYear";
            case 'U':
                return "week";
            default:
                // Matches the default branch in transform, which returns the replacement for an
                // unknown code.
                return "replacement";
        }
    }
}

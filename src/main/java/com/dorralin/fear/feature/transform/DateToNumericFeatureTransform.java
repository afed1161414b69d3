/*
 * Extracts one calendar component from a single date input as a number, chosen by a one-character
 * code. transform reads the component through the matching DateFeature getter, and both unknown
 * codes and getter exceptions fall back to replacement. toMeaningfulDescription maps the same
 * codes to readable names for toString. DateToStringFeatureTransform reuses both the extraction
 * and the protected fields.
 */
package com.dorralin.fear.feature.transform;

import com.dorralin.fear.feature.DateFeature;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.NumericFeature;

class DateToNumericFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    /**
     * Value emitted for an unrecognized date_type, or when the component getter throws.
     */
    protected final double replacement;
    /**
     * One of Y, m, d, H, U, A or j; any other character makes every result equal replacement.
     */
    protected final char date_type;

    DateToNumericFeatureTransform(String name, String parent, double replacement, char date_type) {
        super(name, parent);
        this.replacement = replacement;
        this.date_type = date_type;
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
        // The cast sits outside the try, so a non-date input throws ClassCastException to the
        // caller instead of becoming replacement.
        final DateFeature f = (DateFeature) features.get(0);

        double value;
        // Any exception thrown by a getter is caught and replaced by replacement, so transform
        // does not pass getter failures on.
        try {
            switch (this.date_type) {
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

                case 'U':
                    value = f.getWeek();
                    break;

                case 'A':
                    value = f.getDayOfWeek();
                    break;

                case 'j':
                    value = f.getDayOfYear();
                    break;

                default:
                    value = this.replacement;
                    break;
            }
        } catch (Exception e) {
            value = this.replacement;
        }

        return new NumericFeature(getFeatureName(), value);
    }

    @Override
    public String toString() {
        return String.format("%s - DATE_TO_NUMERIC(%s, \"%s\")", getFeatureName(), getParents()[0], toMeaningfulDescription());
    }

    /**
     * Lists the same codes as the switch in transform; unknown codes print "replacement", matching
     * the fallback value that transform emits.
     */
    protected String toMeaningfulDescription() {
        switch (this.date_type) {
            case 'Y':
                return "year";

            case 'm':
                return "month";

            case 'd':
                return "dayOfMonth";

            case 'H':
                return "hourOfDay";

            case 'U':
                return "week";

            case 'A':
                return "dayOfWeek";

            case 'j':
                return "dayOfYear";

            default:
                return "replacement";
        }
    }

}

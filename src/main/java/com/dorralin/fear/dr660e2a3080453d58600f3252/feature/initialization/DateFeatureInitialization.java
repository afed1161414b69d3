/*
 * Builds a DateFeature from one text column of a BaseDataStructure, using the date format supplied
 * at construction.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

class DateFeatureInitialization extends BaseArrayFeatureInitialization {


    private final String format;

    DateFeatureInitialization(String featureName, int index, String format) {
        super(featureName, index);
        this.format = format;
    }

    /**
     * Takes the text cell at the given index of bsd.s. An index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Feature initialize(BaseDataStructure bsd, int index) {
        return new DateFeature(this.getFeatureName(), bsd.s[index], format);
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.DATE;
    }

    /**
     * For example, "date", index 0 and format yyyy-MM-dd give "date - DATE(bsd.s[0], yyyy-MM-dd)".
     */
    @Override
    public String toString() {
        return String.format("%s - DATE(bsd.s[%s], %s)", this.getFeatureName(), this.index, this.format);
    }
}

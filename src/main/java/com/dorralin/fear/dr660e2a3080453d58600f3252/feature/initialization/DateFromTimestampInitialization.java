/*
 * Builds a date feature from a record's timestamp instead of a text column. It renders the
 * timestamp to text with TimeUtils and wraps that text in a DateFeature.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;

/**
 * The class is public but its constructor is package-private, so instances come only from code in
 * this package, such as FeatureInitializationFactory.
 */
public class DateFromTimestampInitialization extends BaseFeatureInitialization implements FeatureInitialization {

    private final String dateFormat;

    DateFromTimestampInitialization(String featureName, String format) {
        super(featureName);
        this.dateFormat = format;
    }

    @Override
    public Feature.Type getType() {
        return Feature.Type.DATE;
    }

    @Override
    public String getName() {
        return this.getFeatureName();
    }

    /**
     * The same pattern both renders the timestamp and is handed to DateFeature, so the text and
     * its declared format always match.
     */
    @Override
    public Feature initialize(BaseDataStructure bsd) {
        long timestamp = bsd.timestamp;
        String date = TimeUtils.toFormat(timestamp, dateFormat);
        return new DateFeature(this.getName(), date, dateFormat);
    }

    /**
     * For example, "date" with format yyyy-MM-dd prints "date - bsd.timestamp | yyyy-MM-dd".
     */
    @Override
    public String toString() {
        return String.format("%s - bsd.timestamp | %s", this.getName(), this.dateFormat);
    }

}

package com.dorralin.fear.dr660e2a3080453d58600f3252.feature;

import java.util.ArrayList;

public class FeatureSourceFactory {

    private String dateFormat = "yyyy-MM-dd";
    private String dateFeatureName = "date";
    private Feature seriesId = null;
    private Feature weight = null;
    private long history_end_timestamp = 0;

    private ArrayList<Feature> features = new ArrayList<>();

    private String featureName = "y";

    public void setDateFormat(String format) {
        this.dateFormat = format;
    }

    public void setSeriesId(Feature id) {
        this.seriesId = id;
    }

    public FeatureSource string(String value) {
        // The date slot is null here, and any features held by the factory are returned ahead of
        // the string feature built from the value, which takes the last slot of the array.
        Feature[] all = features.toArray(new Feature[features.size() + 1]);
        all[features.size()] = new StringFeature(featureName, value);
        return new FeatureSource(null, seriesId, weight, history_end_timestamp, all);
    }

    public FeatureSource numericWithTime(String value, double y) {
        // Unlike string, the factory's own features list is not included; only the date and the
        // single numeric feature.
        return new FeatureSource(new DateFeature(dateFeatureName, value, dateFormat), seriesId, weight, history_end_timestamp, new Feature[]{new NumericFeature(featureName, y)});
    }

    public FeatureSource date(String value) {
        // The feature array is empty, so the source carries only the date plus the shared series
        // id, weight and timestamp.
        return new FeatureSource(new DateFeature(dateFeatureName, value, dateFormat), seriesId, weight, history_end_timestamp, new Feature[]{});
    }
}

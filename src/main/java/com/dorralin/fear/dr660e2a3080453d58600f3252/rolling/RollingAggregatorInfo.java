/*
 * Extends AggregatorInfo with rolling-window settings: window size, date feature and format, time
 * unit, a map of common events, two uncommon-event flags and the StatsFactory. initialize pairs
 * the RollingBasedFeature from that factory with this info in a RollingWindowAggregator. equals,
 * hashCode and toString add the window and date settings and identify the statistic by the class
 * of the feature the factory returns, so each of them calls the factory.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.StatsFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RollingAggregatorInfo extends AggregatorInfo implements Serializable {

    private static final long serialVersionUID = 1;

    protected final int windowSize;
    protected final String dateFeature;
    protected final String dateFormat;
    protected final DRTimeUnit timeUnit;
    protected final Map<String, List<CommonEvent>> commonEvents;
    protected final boolean excludeUncommonEvents;
    protected final boolean removeUncommonEvents;
    protected final StatsFactory statsFactory;

    public RollingAggregatorInfo(FeatureTransformType name,
            String[] aggregates,
            String[] executionFeatures,
            int windowSize,
            String dateFeature,
            String dateFormat,
            DRTimeUnit timeUnit,
            String season,
            String seriesIdFeature,
            Map<String, List<CommonEvent>> commonEvents,
            boolean excludeUncommonEvents,
            boolean removeUncommonEvents,
            StatsFactory statsFactory) {
        super(name, aggregates, executionFeatures, season, seriesIdFeature);
        this.windowSize = windowSize;
        this.dateFeature = dateFeature;
        this.dateFormat = dateFormat;
        this.timeUnit = timeUnit;
        this.commonEvents = commonEvents;
        this.excludeUncommonEvents = excludeUncommonEvents;
        this.removeUncommonEvents = removeUncommonEvents;
        this.statsFactory = statsFactory;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public String getDateFeature() {
        return dateFeature;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public DRTimeUnit getTimeUnit() {
        return timeUnit;
    }

    public Map<String, List<CommonEvent>> getCommonEvents() {
        return commonEvents;
    }

    public boolean excludeUncommonEvents() {
        return excludeUncommonEvents;
    }

    public boolean removeUncommonEvents() {
        return removeUncommonEvents;
    }

    @Override
    public HistoryAggregator initialize() {
        // Each call asks the factory again through getRolling, so repeated calls share a feature
        // only if the factory returns a shared one.
        return new RollingWindowAggregator(getRolling(), this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // super.equals has already compared the name, aggregates and execution features.
        if (!super.equals(o)) {
            return false;
        }

        RollingAggregatorInfo that = (RollingAggregatorInfo) o;

        if (windowSize != that.windowSize) {
            return false;
        }
        if (excludeUncommonEvents != that.excludeUncommonEvents) {
            return false;
        }
        if (removeUncommonEvents != that.removeUncommonEvents) {
            return false;
        }
        // dateFeature and dateFormat must be non-null on this side, because equals is called on
        // them directly.
        if (!dateFeature.equals(that.dateFeature)) {
            return false;
        }
        if (!dateFormat.equals(that.dateFormat)) {
            return false;
        }
        if (timeUnit != that.timeUnit) {
            return false;
        }
        // Season may be null, since the Builder turns "" into null, so Objects.equals is used.
        if (!Objects.equals(season, that.season)) {
            return false;
        }
        // Compares only the class of the factory's features. commonEvents, seriesIdFeature and the
        // factory instance are not part of equality.
        return Objects.equals(getRolling().getClass(),
                that.getRolling().getClass());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + windowSize;
        result = 31 * result + dateFeature.hashCode();
        result = 31 * result + dateFormat.hashCode();
        // timeUnit must be non-null here, while a null season hashes as 0.
        result = 31 * result + timeUnit.hashCode();
        result = 31 * result + (season != null ? season.hashCode() : 0);
        result = 31 * result + (excludeUncommonEvents ? 1 : 0);
        result = 31 * result + (removeUncommonEvents ? 1 : 0);
        // Hashes the feature class, matching the last step of equals.
        result = 31 * result + getRolling().getClass().hashCode();
        return result;
    }

    protected RollingBasedFeature getRolling() {
        // Nothing is cached, so equals, hashCode, toString and initialize each trigger init().
        return statsFactory.init();
    }

    @Override
    public String toString() {
        String keyPattern = "\"";
        if (season != null) {
            // For season dow, keyPattern becomes "${dow}" in quotes; with no season it is just two
            // quotes.
            keyPattern += "${" + season + '}';
        }
        keyPattern += '"';
        // With a transform type printing as T, window 7, aggregates [a, b], season dow, flags
        // false and true, and feature class MeanStats, this prints T(7, [a, b], "${dow}", false,
        // true, MeanStats).
        return String.format("%s(%d, %s, %s, %s, %s, %s)",
                name,
                windowSize,
                Arrays.toString(aggregates),
                keyPattern,
                excludeUncommonEvents,
                removeUncommonEvents,
                getRolling().getClass().getSimpleName());
    }
}

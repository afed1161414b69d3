/*
 * Describes, in serializable form, how a history aggregator should be set up: a transform type,
 * the aggregate and execution-feature names, an optional season and an optional series id feature.
 * Subclasses turn this description into a working HistoryAggregator through initialize. The nested
 * Builder gathers settings in any order and builds a RollingAggregatorInfo. It takes the aggregate
 * and execution-feature names from the RollingBasedFeature that its StatsFactory returns. Equality
 * and hashing cover only the transform type and the two name arrays, and subclasses extend them.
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

public abstract class AggregatorInfo implements Serializable {
    private static final long serialVersionUID = 1;

    protected final FeatureTransformType name;
    protected final String[] aggregates;
    protected final String[] executionFeatures;
    protected final String season;
    protected final boolean isMultiseries;
    protected final String seriesIdFeature;

    protected AggregatorInfo(FeatureTransformType name, String[] aggregates, String[] executionFeatures,
            String season, String seriesIdFeature) {
        this.name = name;
        this.aggregates = aggregates;
        this.executionFeatures = executionFeatures;
        this.season = season;
        this.seriesIdFeature = seriesIdFeature;
        // Derived from the series id alone, so any non-null id, even an empty string, marks the
        // aggregator as multiseries.
        this.isMultiseries = null != seriesIdFeature;
    }

    public FeatureTransformType getName() {
        return name;
    }

    public String[] getAggregates() {
        // Returns the stored array itself, so changing its contents also changes what equals and
        // hashCode return.
        return aggregates;
    }

    public String[] getExecutionFeatures() {
        return executionFeatures;
    }

    public String getSeason() {
        return season;
    }

    public boolean isMultiseries() {
        return isMultiseries;
    }

    public String getSeriesIdFeature() {
        return seriesIdFeature;
    }

    /**
     * Each subclass builds its own aggregator from the settings it holds.
     */
    public abstract HistoryAggregator initialize();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the exact class check, a subclass instance never equals a base-class or
        // sibling instance.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        AggregatorInfo that = (AggregatorInfo) o;
        if (!name.equals(that.name)) {
            return false;
        }
        if (!Arrays.equals(aggregates, that.getAggregates())) {
            return false;
        }
        // Arrays are compared by content. Season and series id are left out here.
        return Arrays.equals(executionFeatures, that.getExecutionFeatures());
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Uses the same three fields as equals, so equal objects keep equal hashes.
        result = 31 * result + Arrays.hashCode(aggregates);
        result = 31 * result + Arrays.hashCode(executionFeatures);
        return result;
    }

    /**
     * Unset fields keep Java defaults: null references, a window size of 0 and both uncommon-event
     * flags false.
     */
    public static class Builder implements Serializable {
        private FeatureTransformType name;
        private int windowSize;
        private String dateFeature;
        private String dateFormat;
        private DRTimeUnit timeUnit;
        private String season;
        private String seriesIdFeature;
        private Map<String, List<CommonEvent>> commonEvents;
        private boolean excludeUncommonEvents = false;
        private boolean removeUncommonEvents = false;
        private StatsFactory statsFactory;

        public Builder setName(final FeatureTransformType newName) {
            this.name = newName;
            return this;
        }

        public Builder setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            return this;
        }

        public Builder setDateFeature(final String newDateFeature) {
            this.dateFeature = newDateFeature;
            return this;
        }

        public Builder setDateFormat(String newDateFormat) {
            this.dateFormat = newDateFormat;
            return this;
        }

        public Builder setTimeUnit(final DRTimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }

        public Builder setSeason(final String season) {
            // An empty season is stored as null, so "" and no season behave alike downstream. A
            // null argument throws NullPointerException.
            this.season = season.isEmpty() ? null : season;
            return this;
        }

        public Builder setSeriesIdFeature(final String newSeriesIdFeature) {
            this.seriesIdFeature = newSeriesIdFeature;
            return this;
        }

        public Builder setCommonEvents(final Map<String, List<CommonEvent>> commonEvents) {
            this.commonEvents = commonEvents;
            return this;
        }

        public Builder setExcludeUncommonEvents(final boolean excludeUncommonEvents) {
            this.excludeUncommonEvents = excludeUncommonEvents;
            return this;
        }

        public Builder setRemoveUncommonEvents(final boolean removeUncommonEvents) {
            this.removeUncommonEvents = removeUncommonEvents;
            return this;
        }

        public Builder setAggregatorInitialization(final StatsFactory initialization) {
            this.statsFactory = initialization;
            return this;
        }

        /**
         * The stats factory must be set first, or init() fails with NullPointerException. The
         * factory is also handed on, so the built info can call init() again later.
         */
        public AggregatorInfo buildCommonRollingAggregatorInfo() {
            return new RollingAggregatorInfo(name,
                    statsFactory.init().getAggregates(),
                    statsFactory.init().getExecutionFeatures(),
                    windowSize,
                    dateFeature,
                    dateFormat,
                    timeUnit,
                    season,
                    seriesIdFeature,
                    commonEvents,
                    excludeUncommonEvents,
                    removeUncommonEvents,
                    statsFactory);
        }
    }
}

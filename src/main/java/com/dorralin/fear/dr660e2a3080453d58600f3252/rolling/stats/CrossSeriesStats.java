/*
 * Computes one column's statistic across all series sharing a group in the rolling window: the
 * group total, the average, or the share contributed by the current row's series. added and
 * removedFirst maintain, per group, a FIFO list of (series, value, weight) entries and a
 * per-series row counter, and calculate scans the current group's list. Without a groupedBy
 * column, every row falls into one shared group. When a compared label is set, values become
 * weighted match indicators instead of raw numbers.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.FractionalComparedExecutionParams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class CrossSeriesStats extends RollingFeature {
    private static final long serialVersionUID = 1L;

    /**
     * One window row's series id, first-column value and optional weight, kept so calculate can
     * scan a group without the original rows.
     */
    private static class SeriesIdToFeature {
        String seriesId;
        Feature feature;
        Double weight;

        public SeriesIdToFeature(String seriesId, Feature feature, Double weight) {
            this.seriesId = seriesId;
            this.feature = feature;
            this.weight = weight;
        }
    }

    /**
     * Keyed by group; each list holds that group's rows in arrival order, so removedFirst can drop
     * the head.
     */
    private final Map<String, LinkedList<SeriesIdToFeature>> groupedWindow;
    /**
     * Maps group to series id to the number of that series' rows currently in the group's list;
     * counts fall to zero but keys are kept.
     */
    private final Map<String, Map<String, Integer>> seriesCounter;
    private final boolean isGroupedBy;

    /**
     * In grouped mode, window rows carry the group value at index 1, next to the aggregated value
     * at index 0.
     */
    public CrossSeriesStats(String aggregate, String groupedBy) {
        setAggregates(aggregate, groupedBy);
        setExecutionFeatures(groupedBy);
        groupedWindow = new HashMap<>();
        seriesCounter = new HashMap<>();
        isGroupedBy = true;
    }

    public CrossSeriesStats(String aggregate) {
        setAggregates(aggregate);
        groupedWindow = new HashMap<>();
        seriesCounter = new HashMap<>();
        isGroupedBy = false;
    }

    @Override
    public Feature execute(ExecutionParams executionParams, FeatureSource currentRow, Set<Long> masked) {
        return calculate((FractionalComparedExecutionParams)executionParams, currentRow);
    }

    @Override
    public void added(FeatureSource rowSource) {
        // Groups are keyed by the group feature's toString form.
        String group =  isGroupedBy ? rowSource.get(1).toString() : "<DEFAULT>";
        String seriesId = rowSource.getSeriesId().getStringValue();
        Feature feature = rowSource.get(0);

        groupedWindow.putIfAbsent(group, new LinkedList<>());
        seriesCounter.putIfAbsent(group, new HashMap<>());
        seriesCounter.get(group).put(seriesId, seriesCounter.get(group).getOrDefault(seriesId, 0) + 1);

        if (rowSource.getWeight() != null) {
            groupedWindow.get(group).add(new SeriesIdToFeature(seriesId, feature, rowSource.getWeight().getDoubleValue()));
        } else {
            groupedWindow.get(group).add(new SeriesIdToFeature(seriesId, feature, null));
        }
    }

    /**
     * Rows must leave in the order they were added, so the head of the group's list is the row
     * being evicted; an evicted row whose group was never added fails on the null lookup.
     */
    @Override
    public void removedFirst(FeatureSource rowSource) {
        String group =  isGroupedBy ? rowSource.get(1).toString() : "<DEFAULT>";
        String seriesId = rowSource.getSeriesId().getStringValue();
        seriesCounter.get(group).put(seriesId, seriesCounter.get(group).get(seriesId) - 1);
        groupedWindow.get(group).removeFirst();
    }

    @Override
    public RollingBasedFeature copy() {
        if (isGroupedBy) {
            return new CrossSeriesStats(getAggregates()[0], getAggregates()[1]);
        }
        return new CrossSeriesStats(getAggregates()[0]);
    }

    // NOTE: this function is not equal to RollingFeature.isEmpty!
    private boolean exist(FeatureSource rowSource) {
        // Group exists in the window if it has rows of the current series
        String group =  isGroupedBy ? rowSource.get(0).toString() : "<DEFAULT>";
        String seriesId = rowSource.getSeriesId().getStringValue();
        // A group or series absent from the counter counts as zero rows.
        return seriesCounter.getOrDefault(group, new HashMap<>()).getOrDefault(seriesId, 0) > 0;
    }

    private NumericFeature calculate(FractionalComparedExecutionParams executionParams, FeatureSource featureSource) {
        // On the current row the group is read from index 0, not index 1 as on window rows,
        // matching the lookup in exist.
        String group =  isGroupedBy ? featureSource.get(0).toString() : "<DEFAULT>";
        String seriesId = featureSource.getSeriesId().getStringValue();

        // The result is NaN when the current series has no rows in its group, even if other series
        // do.
        if (!exist(featureSource)) {
            return new NumericFeature(executionParams.getFeatureName(), Double.NaN);
        }

        LinkedList<SeriesIdToFeature> subWindow = groupedWindow.get(group);
        double sameGroupValue = 0;
        double totalValue = 0;
        double n = 0;

        for (SeriesIdToFeature seriesIdTofeature : subWindow) {
            String currentSeriesId = seriesIdTofeature.seriesId;
            Feature feature = seriesIdTofeature.feature;

            // If a series has several rows in the group, all its rows' values are summed into
            // sameGroupValue.
            if (seriesId.equals(currentSeriesId)) {
                sameGroupValue += evaluate(executionParams, feature, seriesIdTofeature.weight);
            }

            totalValue += evaluate(executionParams, feature, seriesIdTofeature.weight);
            // With weights, n sums the weights of non-missing rows; without weights every
            // non-missing row counts 1.
            if (seriesIdTofeature.weight != null) {
                n += feature.isMissingValue() ? 0 : seriesIdTofeature.weight;
            } else {
                n += feature.isMissingValue() ? 0 : 1;
            }
        }

        double value = totalValue;
        switch(executionParams.getExecution()){
            case AVERAGE:
                // Example: rows 2 and 4 plus one missing row whose value reads as NaN give a total
                // of 6 and n of 2, so the average is 3.
                value = totalValue/n;
                break;
            case TOTAL:
                value = totalValue;
                break;
            case PROPORTION:
                // Example: series A has 2 and 3 and series B has 5 in the group, so A's proportion
                // is 5/10 = 0.5; 0/0 from an all-zero group becomes 0.
                value = sameGroupValue/totalValue;
                value = Double.isNaN(value) ? 0 : value;
                break;
            default:
                throw new IllegalArgumentException("Unknown execution [" + executionParams.getExecution() + "]");

        }
        return new NumericFeature(executionParams.getFeatureName(), value);
    }

    /**
     * Without a compared label, returns the value times its weight (1 when absent), with NaN
     * counting as 0. With a label, it returns the weight (or 1) on a match: strings compare
     * exactly, while other types compare numerically after mapping "true"/"false" to 1/0 or
     * parsing the label as a double, which throws NumberFormatException for other text.
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    protected double evaluate (FractionalComparedExecutionParams executionParams, Feature feature, Double weight) {
        if (!executionParams.isComparableLabelPresent()) {
            if (!Double.isNaN(feature.getDoubleValue())) {
                return feature.getDoubleValue() * (weight!=null? weight: 1);
            }
            return 0;
        }


        if (feature.getValueType() == Feature.Type.STRING) {
            if (executionParams.getComparedString().equals(feature.getStringValue())) {
                return 1 * (weight!=null? weight: 1);
            }
            return 0;
        }

        final String sComparable = executionParams.getComparedString();
        final double dComparable;
        if ("true".equalsIgnoreCase(sComparable) || "false".equalsIgnoreCase(sComparable)) {
            dComparable = Boolean.parseBoolean(sComparable) ? 1.0 : 0.0;
        } else {
            dComparable = Double.parseDouble(sComparable);
        }

        if (Double.compare(dComparable, feature.getDoubleValue()) == 0) {
            return 1 * (weight!=null? weight: 1);
        }

        return 0;
    }

}

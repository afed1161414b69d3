/*
 * Rebuilds a feature pipeline from a binary stream. initializeFromBinary reads, in a fixed order,
 * the target, date, series-id and weight column names, then calendar events, raw feature
 * declarations, common-event groups, a list of JSON transform descriptions and finally output
 * metadata, adding each piece to one FeatureExecutionGraph. Simple transforms go straight into the
 * graph. Rolling transforms are added as an ExecutionParams paired with an AggregatorInfo whose
 * initializer comes from createInitializer, which maps the transform type, and for numeric stats
 * the execution, to a StatsFactory over the first parent feature. Every value is read by position,
 * so the read order must match the writer exactly.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureFactoryFacade;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.MissingFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.StringFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform.FeatureTransform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.AggregatorInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.PrintableExecution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.RollingBasedFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.SimpleExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.WeightsToUse;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.CategoricalStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.CrossSeriesStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.MixedStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.NaivePrediction;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.NumericStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.ProbabilisticStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.SortedNumericStats;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.StatsFactory;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.TransformRollingFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.Unsupported;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Has no fields; both of its methods are static.
 */
public class PipelineUtils implements Serializable {
    /**
     * The two windows play different roles: fdw is only passed into the stats initializers, while
     * effectiveFdw sizes the naive, trend and transform windows and is stored in the returned
     * Pipeline. The first item of timeStep is a unit count used to widen row-based windows, and
     * the second is the time unit used for calendar events and most aggregators. An IOException
     * from the stream is rethrown wrapped in a RuntimeException, so callers see no checked
     * exception.
     */
    public static Pipeline initializeFromBinary(DRDataInputStream dis, final String dateFormat,
                                                final Tuples.FDW fdw, final Tuples.FDW effectiveFdw,
                                                Tuples.TimeDelta timeStep) {
        try {
            FeatureFactoryFacade featureFactory = new FeatureFactoryFacade();

            // An empty target name stands for no target. It becomes null, so no numeric target
            // initialization is added and the output metadata records a null target.
            String targetName = dis.readString();
            if (targetName.isEmpty()) {
                targetName = null;
            }
            String dateColumn = dis.readString();
            // The series-id name is in the stream only when this flag is true. The read below must
            // stay conditional, or every later field would be read from the wrong position.
            boolean isMultiseries = dis.readBoolean();
            String seriesIdName = null;
            if (isMultiseries) {
                seriesIdName = dis.readString();
            }
            // The weight column is always read, even when it is unused. An empty string means no
            // weight column: the graph then receives null, and the weight initialization and
            // user-defined weights below are skipped.
            String weightColumn = dis.readString();

            // For a single-series stream, seriesIdName is still null here, so the graph and every
            // aggregator built below get a null series id.
            FeatureExecutionGraph graph =
                    new FeatureExecutionGraph(dateColumn, seriesIdName, weightColumn.isEmpty() ? null : weightColumn);

            // Special columns are registered before any raw feature or transform, in this order:
            // target, series id, weight. Each is added only when present.
            if (targetName != null) {
                graph.add(featureFactory.getNumericTargetInitialization(targetName));
            }
            if (isMultiseries) {
                graph.add(featureFactory.getSeriesIdInitialization(seriesIdName));
            }
            if (!weightColumn.isEmpty()) {
                graph.add(featureFactory.getWeightInitialization(weightColumn));
            }

            // Calendar events are read here, parsed with the time unit from timeStep. The same
            // object is shared by every naive predictor and calendar transform built below.
            CalendarEvents calendarEvents =
                    CalendarEvents.initializeFromBinary(dis, timeStep.getSecondItem());

            // Each raw feature record is a name, a column index and a Feature.Type name. DATE adds
            // one extra string for its format and CURRENCY adds one for its currency. The extra
            // read must match the type, or the rest of the stream is misread.
            int rawFeatures = dis.readInt();
            boolean dateWasAdded = false;
            for (int i = 0; i < rawFeatures; i++) {
                String name = dis.readString();
                // Records whether the date column arrived as an ordinary raw feature, so the
                // special date initialization after the loop is added only when it did not.
                if (name.equals(dateColumn)) {
                    dateWasAdded = true;
                }
                int index = dis.readInt();
                // The type name must match a Feature.Type constant exactly, since Enum.valueOf is
                // case-sensitive and throws IllegalArgumentException on any other string.
                Feature.Type type = Feature.Type.valueOf(dis.readString());
                switch (type) {
                    case LENGTH:
                        graph.add(featureFactory.getLengthFeatureInitialization(name, index));
                        break;
                    case PERCENTAGE:
                        graph.add(featureFactory.getPercentageFeatureInitialization(name, index));
                        break;
                    case DATE:
                        String format = dis.readString();
                        graph.add(featureFactory.getDateFeatureInitialization(name, index, format));
                        break;
                    case CURRENCY:
                        String currency = dis.readString();
                        graph.add(featureFactory.getCurrencyFeatureInitialization(name, index, currency));
                        break;
                    case NUMERIC:
                        graph.add(featureFactory.getNumericFeatureInitialization(name, index));
                        break;
                    case STRING:
                        graph.add(featureFactory.getStringFeatureInitialization(name, index));
                        break;
                    // A missing feature takes no column index, but its index was still read above,
                    // so the stream layout is the same for every type.
                    case MISSING:
                        graph.add(featureFactory.getMissingFeatureInitialization(name));
                        break;
                    default:
                        // A type with no branch above stops loading the whole pipeline.
                        throw new UnsupportedOperationException("Unknown type [" + type + "].");
                }
            }

            // Makes sure the graph has a date feature. When no raw feature had the date column's
            // name, one is initialized from dateColumn with the caller's dateFormat.
            if (!dateWasAdded) {
                graph.add(featureFactory.getDateSpecialInitialization(dateColumn, dateFormat));
            }

            // Common events come in named groups, and each event is three ints passed to
            // CommonEvent's constructor in the order they are read. A repeated group name replaces
            // the earlier list in the map. The one map is handed to every aggregator built below.
            int commonEventsGroupsCount = dis.readInt();
            Map<String, List<CommonEvent>> commonEvents = new HashMap<>();
            for (int i = 0; i < commonEventsGroupsCount; i++) {
                String groupName = dis.readString();
                int commonEventsCount = dis.readInt();
                List<CommonEvent> events = new ArrayList<>(commonEventsCount);
                for (int j = 0; j < commonEventsCount; j++) {
                    events.add(new CommonEvent(dis.readInt(), dis.readInt(), dis.readInt()));
                }
                commonEvents.put(groupName, events);
            }

            int transformsCount = dis.readInt();

            // These three values are collected while transforms are read and end up in the
            // Pipeline or its metadata: naive features that asked for end-of-month handling,
            // whether any cross-series transform exists, and the feature flagged for target
            // scaling.
            Set<String> endOfMonthFeatures = new HashSet<>();
            boolean hasCrossSeries = false;
            String targetScaleFeature = null;

            for (int i = 0; i < transformsCount; i++) {
                // Each transform is one JSON string that gives its output name, its type, its
                // parent feature names and its arguments or params.
                TransformJson transformJson = TransformJson.parseString(dis.readString());
                String targetFeatureName = transformJson.getName();
                FeatureTransformType transformName = transformJson.getType();
                String[] sourceNames = transformJson.getParents();
                // When several transforms set target_scaling, the last one read wins, since each
                // match overwrites the variable.
                if (transformJson.getArgumentAsBoolean("target_scaling", false)) {
                    targetScaleFeature = targetFeatureName;
                }
                // Non-rolling transforms are added directly through the factory. Rolling ones are
                // added as params plus an AggregatorInfo that holds the window, date column and
                // format, time unit, series id and common events. Its initializer comes from
                // createInitializer, called with the same transform type, so a new rolling case
                // here also needs a branch there.
                switch (transformName) {
                    // Both date-derived transforms read a single-char date attribute and a numeric
                    // replacement from params, not arguments.
                    case DATE_DERIVED_NUMERIC:
                        graph.add(featureFactory.getDateToDoubleTransform(targetFeatureName, sourceNames,
                                transformJson.getParamAsChar("date_attr"), transformJson.getParamAsDouble("replacement")));
                        break;
                    case DATE_DERIVED_STRING:
                        graph.add(featureFactory.getDateToStringTransform(targetFeatureName, sourceNames,
                                transformJson.getParamAsChar("date_attr"), transformJson.getParamAsDouble("replacement")));
                        break;
                    case NUMERIC_TO_CATEGORICAL:
                        graph.add(featureFactory.getDoubleToStringTransform(targetFeatureName, sourceNames));
                        break;
                    // The two types share parsing. Only NUMERIC_STATS ever gets weights; for
                    // AGGREGATED_BASELINE, weights stay null.
                    case NUMERIC_STATS:
                    case AGGREGATED_BASELINE:
                        {
                            int windowSize = transformJson.getWindowSize();
                            // log_transform and matching_season are read as arguments, but
                            // exclude_uncommon_events is read as a param. Moving an option between
                            // the two JSON sections changes which one is found.
                            boolean logTransform = transformJson.getArgumentAsBoolean(
                                    "log_transform", false);
                            String season = transformJson.getArgumentAsString("matching_season", "");
                            boolean excludeUncommonEvents = transformJson.getParamAsBoolean(
                                    "exclude_uncommon_events", false);

                            List<Double> hourOfWeekWeights = null;
                            // Hour-of-week weights are used only when the argument exists as a
                            // non-empty array; otherwise the list stays null and cannot select
                            // hour-of-week weighting.
                            if (transformJson.hasNotEmptyArrayArgument("hour_of_week_weights")) {
                                hourOfWeekWeights = transformJson.getArgumentAsDoubleList("hour_of_week_weights");
                            }

                            // For NUMERIC_STATS, the weights are chosen from two facts. A weight
                            // column plus hour-of-week weights gives DefinedByUserAndHourOfWeek. A
                            // weight column alone gives DefinedByUser. Hour-of-week weights alone
                            // give HourOfWeek, and neither leaves null. For example, weight column
                            // "w" with no hour_of_week_weights array yields DefinedByUser.
                            WeightsToUse.Weights weights = null;
                            if (FeatureTransformType.NUMERIC_STATS.equals(transformName)) {
                                if (!weightColumn.isEmpty() && hourOfWeekWeights != null) {
                                    weights = new WeightsToUse.DefinedByUserAndHourOfWeek(hourOfWeekWeights);
                                } else if (!weightColumn.isEmpty()) {
                                    weights = new WeightsToUse.DefinedByUser();
                                } else if (hourOfWeekWeights != null) {
                                    weights = new WeightsToUse.HourOfWeek(hourOfWeekWeights);
                                }
                            }

                            // The JSON method must name an Execution constant exactly, since
                            // Enum.valueOf is case-sensitive. The chosen execution also decides
                            // which stats structure createInitializer returns for this type.
                            ExecutionParams params =
                                    Execution.valueOf(transformJson.getMethod())
                                            .asLogNumericParams(targetFeatureName, logTransform, weights);
                            // This aggregator uses the JSON window size in timeStep's unit, and
                            // createInitializer gets no group-by column for it.
                            AggregatorInfo info = new AggregatorInfo.Builder()
                                    .setName(transformName)
                                    .setSeriesIdFeature(seriesIdName)
                                    .setWindowSize(windowSize)
                                    .setDateFeature(dateColumn)
                                    .setDateFormat(dateFormat)
                                    .setTimeUnit(timeStep.getSecondItem())
                                    .setSeason(season)
                                    .setCommonEvents(commonEvents)
                                    .setExcludeUncommonEvents(excludeUncommonEvents)
                                    .setAggregatorInitialization(createInitializer(
                                            transformName, params, windowSize, sourceNames, calendarEvents, null,
                                            fdw))
                                    .buildCommonRollingAggregatorInfo();
                            graph.add(params, info);
                        }
                        break;
                    // Always a rolling MAX over the window, whatever method the JSON names. The
                    // output type char comes from the output_vartype param. Because the execution
                    // is MAX, createInitializer returns a SortedNumericStats factory sized by the
                    // window.
                    case DATA_QUALITY_AFFECTED:
                        {
                            int windowSize = transformJson.getWindowSize();
                            String season = transformJson.getArgumentAsString("matching_season", "");
                            boolean excludeUncommonEvents = transformJson.getParamAsBoolean(
                                    "exclude_uncommon_events", false);
                            ExecutionParams params = Execution.MAX.asNumericParams(targetFeatureName,
                                    transformJson.getParamAsChar("output_vartype"));
                            AggregatorInfo info = new AggregatorInfo.Builder()
                                    .setName(transformName)
                                    .setSeriesIdFeature(seriesIdName)
                                    .setWindowSize(windowSize)
                                    .setDateFeature(dateColumn)
                                    .setDateFormat(dateFormat)
                                    .setTimeUnit(timeStep.getSecondItem())
                                    .setSeason(season)
                                    .setCommonEvents(commonEvents)
                                    .setExcludeUncommonEvents(excludeUncommonEvents)
                                    .setAggregatorInitialization(createInitializer(
                                            transformName, params, windowSize, sourceNames, calendarEvents, null,
                                            fdw))
                                    .buildCommonRollingAggregatorInfo();
                            graph.add(params, info);
                        }
                        break;
                    case PASS_THROUGH:
                        // Nothing to do here
                        break;
                    case DIFFERENCE:
                        graph.add(featureFactory.getDiffTransform(targetFeatureName, sourceNames));
                        break;
                    // The k argument is required and becomes the lag in LAG params.
                    // createInitializer maps this type to MixedStats over the first parent,
                    // whatever k is.
                    case KTH_LAG_EXTRACTOR:
                        {
                            int windowSize = transformJson.getWindowSize();
                            int k = transformJson.getArgumentAsInt("k");
                            String season = transformJson.getArgumentAsString("matching_season", "");
                            boolean excludeUncommonEvents = transformJson.getParamAsBoolean(
                                    "exclude_uncommon_events", false);
                            ExecutionParams params = Execution.LAG.asLagParams(targetFeatureName, k);
                            AggregatorInfo info = new AggregatorInfo.Builder()
                                    .setName(transformName)
                                    .setSeriesIdFeature(seriesIdName)
                                    .setWindowSize(windowSize)
                                    .setDateFeature(dateColumn)
                                    .setDateFormat(dateFormat)
                                    .setTimeUnit(timeStep.getSecondItem())
                                    .setSeason(season)
                                    .setCommonEvents(commonEvents)
                                    .setExcludeUncommonEvents(excludeUncommonEvents)
                                    .setAggregatorInitialization(createInitializer(
                                            transformName, params, windowSize, sourceNames, calendarEvents, null,
                                            fdw))
                                    .buildCommonRollingAggregatorInfo();

                            graph.add(params, info);
                        }
                        break;
                    // Both naive types share this setup. Only NAIVE_PREDICTIONS_V2 sets the
                    // fallback flag, and the flag reaches the params only when at least one period
                    // argument is present.
                    case NAIVE_PREDICTIONS_V2:
                    case SIMPLE_NAIVE: {
                        boolean hasFallbackToSimpleNaive =
                                transformName.equals(FeatureTransformType.NAIVE_PREDICTIONS_V2);
                        // remove_special_events defaults to "always", and the JSON value is
                        // upper-cased before lookup.
                        NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events =
                            NaiveExecutionParams.REMOVE_SPECIAL_EVENTS.getEnum(
                                transformJson.getArgumentAsString(
                                    "remove_special_events", "always").toUpperCase());
                        boolean handle_end_of_month =
                            transformJson.getArgumentAsBoolean("handle_end_of_month", false);
                        // Features asking for end-of-month handling are only collected here and
                        // passed to the Pipeline. The params themselves do not receive the flag.
                        if (handle_end_of_month) {
                            endOfMonthFeatures.add(targetFeatureName);
                        }
                        boolean removeUncommonEvents =
                            transformJson.getArgumentAsBoolean("remove_uncommon_events", false);
                        // The naive window comes from the size of effectiveFdw rather than from a
                        // JSON window size.
                        int windowSize = effectiveFdw.getSize();

                        boolean extractFalgs =
                                transformJson.getArgumentAsBoolean("extract_flags", false);

                        ExecutionParams params;

                        boolean hasShortPeriod = transformJson.hasArgument("short_period");
                        boolean hasLongPeriod = transformJson.hasArgument("long_period");

                        // With neither period, the plain naive params are used. With one or both,
                        // the list is built long period first, then short, and that order reaches
                        // asNaiveParams. For example, short_period alone gives a one-element list
                        // holding only the short period. Both branches pass the same 0.9 constant.
                        if (!hasShortPeriod && !hasLongPeriod) {
                            params = Execution.NAIVE.asNaiveParams(targetFeatureName, extractFalgs,
                                                                   remove_special_events, 0.9);
                        } else {
                            List<Tuples.TimeDelta> periods = new ArrayList<>();

                            if (hasLongPeriod) {
                                periods.add(transformJson.getArgumentAsTimeStep("long_period"));
                            }
                            if (hasShortPeriod) {
                                periods.add(transformJson.getArgumentAsTimeStep("short_period"));
                            }

                            params = Execution.NAIVE.asNaiveParams(targetFeatureName, periods, extractFalgs,
                                                                   remove_special_events, 0.9, hasFallbackToSimpleNaive);
                        }
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setRemoveUncommonEvents(removeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(
                                        transformName, params, windowSize, sourceNames, calendarEvents, null,
                                        fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                        break;
                    // Requires tolerance and period arguments. The period's unit count and time
                    // unit are passed separately, the window is the size of effectiveFdw, and
                    // uncommon-event removal is fixed to false.
                    case SEASONAL_NAIVE_ITERATIVE_MERGE: {
                        NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events =
                            NaiveExecutionParams.REMOVE_SPECIAL_EVENTS.getEnum(
                                transformJson.getArgumentAsString(
                                    "remove_special_events", "always").toUpperCase());
                        int windowSize = effectiveFdw.getSize();
                        double tolerance = transformJson.getArgumentAsDouble("tolerance");

                        Tuples.TimeDelta period = transformJson.getArgumentAsTimeStep("period");
                        String intramonth_methodStr = "";
                        NaiveExecutionParams.INTRAMONTH_METHOD intramonth_method =
                            NaiveExecutionParams.INTRAMONTH_METHOD.getEnum(
                                intramonth_methodStr);

                        ExecutionParams params = Execution.NAIVE.asNaiveParams(
                                targetFeatureName, period.getUnitCount().intValue(),
                                period.getTimeUnit(), tolerance, intramonth_method, false,
                                remove_special_events, 0.9);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setRemoveUncommonEvents(false)
                                .setAggregatorInitialization(createInitializer(
                                        transformName, params, windowSize, sourceNames, calendarEvents, null,
                                        fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                        break;
                    // The trend window is counted in rows (DRTimeUnit.ROW): effectiveFdw start
                    // minus end, raised to at least four times the time-step count. For example,
                    // start 10, end 0 and a step count of 3 give max(12, 10) = 12 rows.
                    case TARGET_TREND: {
                        ExecutionParams params =
                            Execution.valueOf(transformJson.getMethod())
                                .asNumericParams(targetFeatureName);
                        int windowSize =
                            effectiveFdw.getStart().intValue() -
                            effectiveFdw.getEnd().intValue();
                        windowSize = Math.max(4 * timeStep.getFirstItem().intValue(), windowSize);
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean(
                                "exclude_uncommon_events", false);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(DRTimeUnit.ROW)
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(
                                        transformName, params, windowSize, sourceNames, calendarEvents, null,
                                        fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                        break;
                    // compared_label may be absent. Whether it is present is passed as its own
                    // flag, alongside whatever string was read for it.
                    case BINARY_MEAN: {
                        boolean isComparedLabelPresent = transformJson.hasArgument("compared_label");
                        String comparedString =
                                transformJson.getArgumentAsString("compared_label");

                        ExecutionParams params = Execution.BINARY_MEAN
                                .asFractionalComparedParams(targetFeatureName, isComparedLabelPresent, comparedString);
                        int windowSize = transformJson.getWindowSize();
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean(
                                "exclude_uncommon_events", false);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params,
                                        windowSize, sourceNames, calendarEvents, null, fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                        break;
                    // SEASONAL_DIFF builds its own params from an optional tolerance and period,
                    // each null when its argument is missing, plus the whole time step. Every
                    // other method gets plain SimpleExecutionParams.
                    case TRANSFORM: {
                        Execution execution = Execution.valueOf(transformJson.getMethod());
                        ExecutionParams params;
                        if (execution == Execution.SEASONAL_DIFF) {
                            boolean firstSeasonalReplacement =
                                    transformJson.getArgumentAsBoolean("first_seasonal_replacement", false);
                            Double tolerance =
                                transformJson.hasArgument("tolerance") ?
                                    transformJson.getArgumentAsDouble("tolerance") :
                                    null;
                            Tuples.TimeDelta period =
                                transformJson.hasArgument("period") ?
                                    transformJson.getArgumentAsTimeStep("period") :
                                    null;
                            params = execution.asSeasonalDiffParams(
                                        targetFeatureName,
                                        period,
                                        firstSeasonalReplacement,
                                        tolerance,
                                        timeStep);
                        } else {
                            params = new SimpleExecutionParams(targetFeatureName, execution);
                        }

                        // The row window starts as effectiveFdw start minus end and is then
                        // adjusted by execution. For example, start 7 and end 0 with a step count
                        // of 5 give max(7, 10) = 10 rows for SEQ_DIFF, 8 rows for SEASONAL_DIFF,
                        // and 7 for anything else.
                        int windowSize =
                            effectiveFdw.getStart().intValue() -
                            effectiveFdw.getEnd().intValue();
                        if (params.getExecution() == Execution.SEQ_DIFF) {
                            // SEQ_DIFF needs at least two steps of history in the window.
                            windowSize = Math.max(windowSize, 2 * timeStep.getFirstItem().intValue());
                        }
                        if (params.getExecution() == Execution.SEASONAL_DIFF) {
                            // SEASONAL_DIFF gets one extra row on top of the base window.
                            windowSize += 1;
                        }
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(DRTimeUnit.ROW)
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params,
                                        windowSize, sourceNames, calendarEvents, null, fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                        break;
                    // The window is fixed at 1 in timeStep's unit. Only the exact method string
                    // "CHAR" selects character counting; any other method selects the other
                    // counter.
                    case TEXT_COUNT: {
                        int windowSize = 1;
                        boolean isCharCounter = transformJson.getMethod().equals("CHAR");
                        ExecutionParams params = Execution.TEXT_COUNT.asTextCountParams(targetFeatureName, isCharCounter);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize,
                                        sourceNames, calendarEvents, null, fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                    }
                    break;
                    // most_frequent_scheme defaults to NONE, and the JSON value is upper-cased
                    // before lookup. The execution name, however, must match exactly.
                    case CATEGORICAL_STATS:
                        {
                            int windowSize = transformJson.getWindowSize();
                            Execution execution = Execution.valueOf(transformJson.getMethod());
                            CategoricalStatsExecutionParams.MostFrequentScheme mostFrequentScheme =
                                    CategoricalStatsExecutionParams.MostFrequentScheme.valueOf(
                                    transformJson.getArgumentAsString("most_frequent_scheme", "NONE").toUpperCase());
                            ExecutionParams params = new CategoricalStatsExecutionParams(targetFeatureName,
                                    execution, mostFrequentScheme);
                            AggregatorInfo info = new AggregatorInfo.Builder()
                                    .setName(transformName)
                                    .setSeriesIdFeature(seriesIdName)
                                    .setWindowSize(windowSize)
                                    .setDateFeature(dateColumn)
                                    .setDateFormat(dateFormat)
                                    .setTimeUnit(timeStep.getSecondItem())
                                    .setCommonEvents(commonEvents)
                                    .setAggregatorInitialization(createInitializer(transformName, params, windowSize,
                                        sourceNames, calendarEvents, null, fdw))
                                    .buildCommonRollingAggregatorInfo();
                            graph.add(params, info);
                        }
                        break;
                    // The six event transforms share one factory call and differ only by
                    // transformName. time_unit is required, and no aggregator is built for them.
                    case DURATION_FROM_PREVIOUS_EVENT:
                    case DURATION_TO_NEXT_EVENT:
                    case NEXT_EVENT_TYPE:
                    case PREVIOUS_EVENT_TYPE:
                    case EVENT_TYPE:
                    case EVENT_FLAG:
                        DRTimeUnit timeUnit = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName,
                                calendarEvents, timeUnit));
                        break;
                    // Same as the event transforms above, plus a required integer argument N
                    // passed to the factory.
                    case EVENT_TYPE_NDAYS_FROM_CURRENT_DATE:
                        DRTimeUnit timeUnit2 = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        int numberOfDays = transformJson.getArgumentAsInt("N");
                        graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName,
                                calendarEvents, timeUnit2, numberOfDays));
                        break;
                    // Marks the pipeline as cross-series. The window size is 0, and unlike the
                    // other aggregators no series id is set on the builder. The aggregation
                    // argument is upper-cased before Execution.valueOf. windowSize, params and
                    // info are declared here without braces, so they stay in scope for the rest of
                    // the switch; UNSUPPORTED later assigns this same info.
                    case CROSS_SERIES:
                        hasCrossSeries = true;
                        int windowSize = 0;
                        boolean isComparedLabelPresent = transformJson.hasArgument("compared_label");
                        String comparedString = null;
                        if (isComparedLabelPresent) comparedString = transformJson.getArgumentAsString("compared_label");
                        ExecutionParams params = Execution.valueOf(transformJson.getArgumentAsString("aggregation").toUpperCase())
                                                          .asFractionalComparedParams(targetFeatureName, isComparedLabelPresent, comparedString);

                        // A non-empty group_by_column makes createInitializer group
                        // CrossSeriesStats by that column. The default empty string selects the
                        // ungrouped form.
                        String groupByColumn = transformJson.getArgumentAsString("group_by_column", "");
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat((dateFormat))
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize,
                                                                               sourceNames, calendarEvents,
                                                                               groupByColumn, fdw))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                        break;
                    // Both inflated-value transforms take the same set of doubles from
                    // inflated_values. transformName tells the factory which of the two to build.
                    case INFLATED_VALUES:
                    case MASK_INFLATED_VALUES:
                        graph.add(featureFactory.getInflatedValuesTransform(targetFeatureName, sourceNames,
                                transformName, transformJson.getArgumentAsDoubleSet("inflated_values")));
                        break;
                    // Measures the duration from the first parent to the pipeline's date column,
                    // so only sourceNames[0] is used and the date column is always the second
                    // source.
                    case DATE_DURATION:
                        DRTimeUnit timeUnit3 = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        FeatureTransform durationFeature =
                                featureFactory.getDateDurationTransform(
                                        targetFeatureName,
                                        timeUnit3,
                                        new String[] {sourceNames[0], dateColumn});
                        graph.add(durationFeature);
                        break;
                    // cycle may be null. Only "week" adds the day of week times 24 to the hour.
                    // For example, hour 5 on day-of-week 2 gives "53" with the weekly cycle and
                    // "5" otherwise.
                    case HOUR_BASED_FEATURE:
                        final String cycle = transformJson.getArgumentAsString("cycle", null);
                        FeatureTransform hour = featureFactory.getCustomTransform(targetFeatureName,
                                                                 (Function<FeatureSource, Feature> & Serializable) features -> {
                            // A missing first source gives a MissingFeature. Any other value is
                            // cast to DateFeature, so the first parent must be a date.
                            if (features.get(0).isMissingValue()) {
                                return new MissingFeature(targetFeatureName);
                            }

                            DateFeature date = (DateFeature) features.get(0);
                            int value = date.getHourOfDay();
                            if ("week".equals(cycle)) {
                                value += date.getDayOfWeek() * 24;
                            }
                            return new StringFeature(targetFeatureName, Integer.toString(value));
                        }, sourceNames);
                        graph.add(hour);
                        break;
                    // Its aggregator always builds Unsupported over all parents with a window of
                    // 1, bypassing createInitializer. The execution is a PrintableExecution that
                    // carries the raw type name and arguments.
                    case UNSUPPORTED:
                        {
                            Map<String, Object> arguments = transformJson.getArguments();
                            info = new AggregatorInfo.Builder()
                                    .setName(FeatureTransformType.UNSUPPORTED)
                                    .setWindowSize(1)
                                    .setDateFeature(dateColumn)
                                    .setDateFormat(dateFormat)
                                    .setTimeUnit(timeStep.getSecondItem())
                                    .setCommonEvents(commonEvents)
                                    .setAggregatorInitialization(
                                            () -> new Unsupported(targetFeatureName, sourceNames))
                                    .buildCommonRollingAggregatorInfo();
                            graph.add(new PrintableExecution(targetFeatureName, transformJson.getTypeName(), arguments), info);
                        }
                        break;
                    // A transform type with no branch here stops loading the pipeline.
                    default:
                        throw new UnsupportedOperationException(
                                "Unknown transform [" + targetFeatureName + "].");
                }
            }

            // Output metadata is filled from values read above. readParameters then reads the
            // remaining fields from the stream, so it must stay the last read.
            DataStructureMetaInfo outputInfo = new DataStructureMetaInfo();
            outputInfo.seriesIdName = seriesIdName;
            outputInfo.targetName = targetName;
            outputInfo.timestampName = dateColumn;
            outputInfo.targetScaleFeature = targetScaleFeature;
            outputInfo.readParameters(dis);
            // The Pipeline receives effectiveFdw, not fdw, together with the end-of-month set and
            // the cross-series flag collected above.
            return new Pipeline(
                    effectiveFdw, timeStep, graph, outputInfo,
                endOfMonthFeatures, hasCrossSeries);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a factory rather than a stats object, so each init call builds fresh rolling state.
     * Only parents[0] is ever used. windowSize matters only for sorted and probabilistic stats,
     * calendarEvents and fdw only for naive predictions, and groupByFeatureName only for
     * cross-series. Types with no branch, such as PASS_THROUGH or the calendar transforms, throw
     * UnsupportedOperationException.
     */
    @SuppressWarnings("Duplicates")
    public static StatsFactory createInitializer(
            final FeatureTransformType featureTransformType,
            final ExecutionParams params, final int windowSize,
            final String[] parents, final CalendarEvents calendarEvents,
            final String groupByFeatureName,
            final Tuples.FDW fdw) {
        switch (featureTransformType) {
            case NUMERIC_STATS:
            case AGGREGATED_BASELINE:
            case DATA_QUALITY_AFFECTED:
                // In the numeric family, the execution picks the structure. MIN, MIN2, MAX, MAX2
                // and MEDIAN get a SortedNumericStats sized by windowSize. LAG gets MixedStats,
                // ZSCORE2 gets a ProbabilisticStats sized by windowSize, and every other execution
                // gets NumericStats.
                switch (params.getExecution()) {
                    case MIN:
                    case MIN2:
                    case MAX:
                    case MAX2:
                    case MEDIAN:
                        return new StatsFactory() {
                            @Override
                            public RollingBasedFeature init() {
                                return new SortedNumericStats(parents[0], windowSize);
                            }
                        };
                    case LAG:
                        return new StatsFactory() {
                            @Override
                            public RollingBasedFeature init() {
                                return new MixedStats(parents[0]);
                            }
                        };
                    case ZSCORE2:
                        return new StatsFactory() {
                            @Override
                            public RollingBasedFeature init() {
                                return new ProbabilisticStats(parents[0], windowSize);
                            }
                        };
                    default:
                        return new StatsFactory() {
                            @Override
                            public RollingBasedFeature init() {
                                return new NumericStats(parents[0]);
                            }
                        };
                }
            // Lag extraction and binary mean share MixedStats over the first parent, with no
            // window size passed.
            case KTH_LAG_EXTRACTOR:
            case BINARY_MEAN:
                return new StatsFactory() {
                    @Override
                    public RollingBasedFeature init() {
                        return new MixedStats(parents[0]);
                    }
                };
            // All three naive types share NaivePrediction, built with the shared calendar events
            // and the fdw passed in, not the effective window.
            case NAIVE_PREDICTIONS_V2:
            case SIMPLE_NAIVE:
            case SEASONAL_NAIVE_ITERATIVE_MERGE:
                return new StatsFactory() {
                    @Override
                    public RollingBasedFeature init() {
                        return new NaivePrediction(parents[0], calendarEvents, fdw);
                    }
                };
            // Trend and row transforms both use TransformRollingFeature; their row windows are set
            // on the AggregatorInfo, not here.
            case TARGET_TREND:
            case TRANSFORM:
                return new StatsFactory() {
                    @Override
                    public RollingBasedFeature init() {
                        return new TransformRollingFeature(parents[0]);
                    }
                };

            // Text counting and categorical stats share CategoricalStats over the first parent.
            case TEXT_COUNT:
            case CATEGORICAL_STATS:
                return new StatsFactory() {
                    @Override
                    public RollingBasedFeature init() {
                        return new CategoricalStats(parents[0]);
                    }
                };
            case CROSS_SERIES:
                // A null or empty group-by name selects the ungrouped CrossSeriesStats.
                if (null != groupByFeatureName && !groupByFeatureName.isEmpty()) {
                    return new StatsFactory() {
                        @Override
                        public RollingBasedFeature init() {
                            return new CrossSeriesStats(parents[0], groupByFeatureName);
                        }
                    };
                } else {
                    return new StatsFactory() {
                        @Override
                        public RollingBasedFeature init() {
                            return new CrossSeriesStats(parents[0]);
                        }
                    };
                }
            // Reached for any type with no branch above, including UNSUPPORTED, which builds its
            // own initializer instead of calling this method.
            default:
                throw new UnsupportedOperationException(String.format("The requested stats for transformation %s is not supported yet", featureTransformType));
        }
    }
}

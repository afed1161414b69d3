/*
 * Turns raw input rows into scoring rows for a time-series feature pipeline. Missing-value tokens
 * in string columns are blanked, then a feature execution graph, built from a JSON configuration,
 * fills the output structures. The single-row transform runs the graph on one row. The batch
 * transform groups rows by series, sorts each series by time, and then handles each series in one
 * of two ways: it expands a historical scoring range, or it places rows around one forecast point,
 * making one row to score per forecast distance. All rows go into a shared HistoryDataHolder and
 * are computed together by Pipeline.compute. The graph is built once whenever a configuration is
 * set, by adding initializations, transforms, processed columns, task plans and post-processed
 * columns in that order.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeSeriesComparator;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeSeriesErrorMessages;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.fear.dr660e2a3080453d58600f3252.CalendarEvents;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureExecutionGraph;
import com.dorralin.fear.dr660e2a3080453d58600f3252.FeatureTransformType;
import com.dorralin.fear.dr660e2a3080453d58600f3252.HistoryDataHolder;
import com.dorralin.fear.dr660e2a3080453d58600f3252.Pipeline;
import com.dorralin.fear.dr660e2a3080453d58600f3252.PipelineUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.WindowUtil;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureFactoryFacade;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform.FeatureTransform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.Configuration;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.DRTransform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.MetaData;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.Task;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.Tasklist;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.Transform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.params.TransformationEnum;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.AggregatorInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.Execution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.PrintableExecution;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.SimpleExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.params.WeightsToUse;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.stats.Unsupported;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a configuration and the graph built from it. Both are set by the one-argument constructor
 * or by readParameters. The no-argument constructor leaves both null, so readParameters must run
 * before either transform is called.
 */
public class ScoringCodePreprocessing extends AbstractDRTask implements Transformer {

  /**
   * Used only for warnings about missing or invalid forecast points; a series that triggers a
   * warning is dropped rather than failing the batch.
   */
  private static final Logger logger = Logger.getLogger(ScoringCodePreprocessing.class.getName());

  /**
   * String cells that equal one of these tokens exactly are treated as missing and replaced by an
   * empty string. The match is case-sensitive and whole-cell, so "NA" matches but "na " with a
   * trailing space does not; the only whitespace token is a single space.
   */
  private static final Set<String> STRING_MISSING_VALUES =
      new HashSet<>(
          Arrays.asList(
              "null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf", "-inf", "-Inf",
              "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL",
              "NaN", "nan", " ", "None"));

  /**
   * Matches formula variables of the form x followed by digits; the digits index universeColumns,
   * so "x3" names universeColumns[3].
   */
  public static final Pattern FORMULA_VARIABLE_PATTERN = Pattern.compile("(x\\d+)");
  /**
   * Matches type-conversion codes that begin with a dollar sign; addInitializations uses it to
   * choose currency parsing for a string column.
   */
  public static final Pattern CURRENCY_PATTERN = Pattern.compile("^\\$.+");
  public static class Parameters {}

  /**
   * Built from configuration and shared by both transform methods; it is rebuilt whenever the
   * configuration is replaced, so the two always match.
   */
  private FeatureExecutionGraph graph;

  private Configuration configuration;

  public ScoringCodePreprocessing() {}

  /**
   * The configuration field is assigned before initializeGraph runs because the add helpers it
   * calls read the field, not the argument.
   */
  public ScoringCodePreprocessing(Configuration params) {
    this.configuration = params;
    this.graph = initializeGraph(params);
  }

  /**
   * Reads one string from the stream, parses it as JSON into a Configuration with Gson, and
   * rebuilds the graph from it. If parsing throws, the exception propagates before either field is
   * assigned, so the previous configuration and graph stay in place. The reader is closed by
   * try-with-resources.
   */
  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    Gson jsonReader = new GsonBuilder().create();
    String paramsStr = dis.readString();

    try (InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(paramsStr.getBytes()))) {
      this.configuration = jsonReader.fromJson(isr, Configuration.class);
      graph = initializeGraph(this.configuration);
    }
  }

  /**
   * Single-row transform, also reused for every generated row in the batch path. It mutates in.s
   * in place, computes only the features the output structure fills, and writes each one into out
   * through that feature's tuner. Each feature name returned by graph.get must have an entry in
   * featureFillings; otherwise the get returns null and the call fails.
   */
  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
    // A null string array is skipped. Otherwise matching cells are blanked in the caller's own
    // row, so the caller sees the change after the call.
    if (in.s != null) {
      for (int i = 0 ; i < in.s.length ; i++) {
        if (STRING_MISSING_VALUES.contains(in.s[i])) {
          in.s[i] = "";
        }
      }
    }
    Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFillings =
        configuration.outputStructure.getFeatureFillings();
    // The graph is asked only for the names the output fills, so features that no output needs are
    // not computed for this row.
    Map<String, Feature> features = graph.get(in, featureFillings.keySet());
    for (String feature : features.keySet()) {
      featureFillings.get(feature).setUpBaseDataStructure(features.get(feature), out);
    }
    // Names the output so explanations can read it by feature, and applies their overridden
    // feature values on top of it.
    out.metaInfo = configuration.outputStructure;
    if (in.overrideValues != null) {
      in.overrideValues.forEach(out::set);
    }
  }

  public FeatureExecutionGraph getGraph() {
    return graph;
  }

  public Configuration getParameters() {
    return configuration;
  }

  /**
   * Batch transform over rows of one or more series. It loads all rows into memory, blanks missing
   * tokens, sorts by series and time, and builds rows to score for each series in historical or
   * single-forecast-point mode. It then computes all features in one pass and returns either every
   * row to score or only the historical scoring ranges.
   */
  @Override
  public IEnumerable<BaseDataStructure> transform(
      IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> outInitializer)
      throws Exception {

    List<BaseDataStructure> timeSeries = new ArrayList<>();
    Map<String, Integer> seriesOrder = new HashMap<>();
    int seriesCounter = 0;
    // Records each series id in order of first appearance, so ids arriving as B, A, B map to B→0
    // and A→1. The order matters only when the series-id comparator is used.
    for (BaseDataStructure row : input) {
      if (row.s != null) {
        for (int i = 0 ; i < row.s.length ; i++) {
          if (STRING_MISSING_VALUES.contains(row.s[i])) {
            row.s[i] = "";
          }
        }
      }
      if (!seriesOrder.containsKey(row.seriesId)) {
        seriesOrder.put(row.seriesId, seriesCounter);
        seriesCounter++;
      }
      timeSeries.add(row);
    }

    Comparator<BaseDataStructure> comparator;
    // With a series-id column, the comparator keeps series in their first-appearance order and
    // sorts by timestamp within each series. Without one, a comparator built from the same id and
    // timestamp extractors is used.
    if (getParameters().inputStructure.seriesIdName != null) {
      comparator = getOriginalSeriesIdOrderComparator(seriesOrder);
    } else {
      comparator = getDefaultComparator();
    }
    timeSeries.sort(comparator);

    List<Integer> seriesIdsStartIndexes = new ArrayList<>();
    Set<String> seriesIds = new HashSet<>();
    // After sorting, the rows of a series are expected to be contiguous, so the first index where
    // an id appears marks that series' start. For example, sorted ids A, A, A, B, B give start
    // indexes [0, 3].
    for (int i = 0; i < timeSeries.size(); i++) {
      BaseDataStructure current = timeSeries.get(i);
      if (!seriesIds.contains(current.seriesId)) {
        seriesIdsStartIndexes.add(i);
        seriesIds.add(current.seriesId);
      }
    }

    // One holder collects the history rows and rows to score for every series, so all series are
    // computed together in a single Pipeline.compute call.
    HistoryDataHolder historyDataHolder = new HistoryDataHolder();
    int[] forecastWindowRange = configuration.fearPipeline.getMetadata().getForecastDistances();

    // Each entry is an inclusive [first, last] index range into
    // historyDataHolder.getRowsToScore(). size sums the lengths of these ranges to presize the
    // output list.
    List<Tuple<Integer, Integer>> outputMask = new ArrayList<>(seriesIds.size());
    int size = 0;

    for (int seriesIndex = 0; seriesIndex < seriesIdsStartIndexes.size(); seriesIndex++) {

      int seriesStart = seriesIdsStartIndexes.get(seriesIndex);

      // seriesEnd is inclusive. The last series runs to the end of the list and every other series
      // stops one before the next start; with starts [0, 3] and 5 rows, the series are 0..2 and
      // 3..4.
      int seriesEnd = timeSeries.size() - 1;

      if (seriesIndex < seriesIdsStartIndexes.size() - 1) {
        seriesEnd = seriesIdsStartIndexes.get(seriesIndex + 1) - 1;
      }

      BaseDataStructure lastElement = timeSeries.get(seriesEnd);
      // The mode for a whole series is decided by the last row's flag alone.
      boolean isHistorical = lastElement.is_historical_predictions;

      if (isHistorical) {

        if (!isUnsupervised()) {
          // In historical mode trailing rows whose target is NaN are dropped from the series end,
          // so the last row used is the last one with a known target. The loop stops at
          // seriesStart, and a series whose targets are all NaN is skipped.
          while (seriesEnd > seriesStart && Double.isNaN((Double) lastElement.target)) {
            seriesEnd--;
            lastElement = timeSeries.get(seriesEnd);
          }
          // Targets must be Double here, since a target of another type or null would fail the
          // cast. A series whose rows all have a NaN target adds no mask and no rows.
          if (Double.isNaN((Double) lastElement.target)) {
            continue;
          }
        }

        Tuple<Integer, Integer> mask =
            doHistoricalPreProcessing(
                timeSeries,
                seriesStart,
                seriesEnd,
                historyDataHolder,
                outInitializer,
                forecastWindowRange);

        // A null mask means no row fell in the scoring window. (0, -1) stands for an empty range:
        // it adds max(0, -1 - 0 + 1) = 0 to size, and the copy loop below runs zero times for it.
        if (mask == null) {
          mask = Tuple.create(0, -1);
        }
        size += Math.max(0, mask.getSecondItem() - mask.getFirstItem() + 1);
        outputMask.add(mask);
      } else {
        // Forecast-point series add their rows to the holder but add no mask entry.
        doSingleForecastPointPreProcessing(
            timeSeries, seriesStart, seriesEnd, historyDataHolder, outInitializer, forecastWindowRange);
      }
    }

    // Runs once, after every series has added its rows, on the graph limited to the output
    // features; the holder's rows to score receive their final feature values here.
    Pipeline.compute(
        graph.limitTo(configuration.outputStructure.getFeatureFillings().keySet()),
        configuration.outputStructure.getFeatureFillings(),
        historyDataHolder,
        timeStep(),
        false);

    // With no historical series, every row to score is returned in insertion order. Once any mask
    // exists, only masked ranges are returned, so rows added by forecast-point series in the same
    // batch are left out of the result.
    if (outputMask.isEmpty()) {
      return Enumerable.from(historyDataHolder.getRowsToScore());
    }

    // The mask indices are valid because getRowsToScore keeps rows in the order holder.add
    // received them, and the masks were recorded against that same order.
    List<BaseDataStructure> output = new ArrayList<>(size);
    for (Tuple<Integer, Integer> tup : outputMask) {
      for (int i = tup.getFirstItem(); i <= tup.getSecondItem(); i++) {
        output.add(historyDataHolder.getRowsToScore().get(i));
      }
    }
    return Enumerable.from(output);
  }

  private void execute(HistoryDataHolder historyDataHolder) {}

  /**
   * Returns the datetime format registered for the timestamp column; every date parse and format
   * in the forecast-point path goes through it.
   */
  private String dateFormat() {
    return configuration.datetimeFormats.get(configuration.inputStructure.timestampName);
  }

  /**
   * Decided by the presence of a series-id column; it only selects which warning message variant
   * is logged.
   */
  private boolean isMultiseriesModel() {
    return configuration.inputStructure.seriesIdName != null;
  }

  private boolean isTraditionalTimeSeries() {
    return false;
  }

  /**
   * In row-based mode, windows and forecast distances count rows rather than time steps.
   */
  private boolean isRowBased() {
    return configuration.fearPipeline.getMetadata().getTimeUnit() == DRTimeUnit.ROW;
  }

  private Tuples.TimeDelta timeStep() {
    return configuration.fearPipeline.getMetadata().getTimeStep();
  }

  /**
   * The metadata holds the window as two numbers, and FDW is built from their absolute values in
   * swapped order. For example [-10, -1] gives FDW(1, 10). Callers use the first item as the near
   * edge and the second as the far edge of the window, which sets how much history is gathered.
   */
  private Tuples.FDW effectiveFeatureDerivationWindow() {
    int[] fdw = configuration.fearPipeline.getMetadata().getEffectiveFdwWindow();
    DRTimeUnit timeUnit = configuration.fearPipeline.getMetadata().getTimeUnit();
    return new Tuples.FDW(Math.abs(fdw[1]), Math.abs(fdw[0]), timeUnit);
  }

  /**
   * Same conversion as effectiveFeatureDerivationWindow, but on the full window. It is passed to
   * setTimeSeriesProps and used in validation and scoring-start offsets, while the effective
   * window bounds the history that is collected.
   */
  private Tuples.FDW featureDerivationWindow() {
    int[] fdw = configuration.fearPipeline.getMetadata().getFdwWindow();
    DRTimeUnit timeUnit = configuration.fearPipeline.getMetadata().getTimeUnit();
    return new Tuples.FDW(Math.abs(fdw[1]), Math.abs(fdw[0]), timeUnit);
  }

  /**
   * Returns the first and last forecast distances, for example [1, 2, 3, 7] gives (1, 7). This
   * assumes the distances are ascending and the array is not empty.
   */
  private Tuple<Integer, Integer> forecastWindow() {
    int[] fw = configuration.fearPipeline.getMetadata().getForecastDistances();
    return Tuple.create(fw[0], fw[fw.length - 1]);
  }

  private boolean hasCrossSeries() {
    return configuration.fearPipeline.getMetadata().isCrossSeries();
  }

  /**
   * Linear search for the timestamp column among the string features; it runs for each synthesized
   * row. It throws when the timestamp column is not a string feature.
   */
  private int dateIndex() {
    for (int i = 0; i < configuration.inputStructure.stringFeatureNames.length; i++) {
      if (configuration.inputStructure.stringFeatureNames[i].equals(
          configuration.inputStructure.timestampName)) {
        return i;
      }
    }
    throw new RuntimeException("Could not find date feature");
  }

  /**
   * Historical mode for one series. It finds the scoring rows from the series' start and end
   * dates, collects enough earlier rows as history, and adds one row to score per forecast
   * distance for every history row. It returns the inclusive range of scoring rows inside
   * historyDataHolder.getRowsToScore(), or null when no row falls in the scoring window.
   */
  private Tuple<Integer, Integer> doHistoricalPreProcessing(
      List<BaseDataStructure> timeSeries,
      int seriesStart,
      int seriesEnd,
      HistoryDataHolder historyDataHolder,
      Supplier<BaseDataStructure> constructOutput,
      int[] fds) {
    int scoringStartIndex;
    int scoringEndIndex;

    BaseDataStructure lastElement = timeSeries.get(seriesEnd);

    scoringStartIndex = -1;
    scoringEndIndex = -1;

    String dateFormat = configuration.datetimeFormats.get(configuration.inputStructure.timestampName);
    int[] fdw = configuration.fearPipeline.getMetadata().getFdwWindow();
    DRTimeUnit timeUnit = configuration.fearPipeline.getMetadata().getTimeUnit();
    // The full window, not the effective one, is what setTimeSeriesProps receives below; the
    // effective window is only used for history bounds.
    Tuples.FDW featureDerivationWindow = new Tuples.FDW(Math.abs(fdw[1]), Math.abs(fdw[0]), timeUnit);
    // Scoring bounds are searched only when the series reaches the requested start date, taken
    // from the last row's start field. Otherwise both indices stay -1, the scoring predicate
    // matches no real index, and the method returns null.
    if (lastElement.timestamp >= TimeUtils.toMilliseconds(lastElement.start, dateFormat)) {
      scoringStartIndex = getScoringStartIndex(timeSeries, seriesStart, seriesEnd);
      scoringEndIndex = getScoringEndIndex(timeSeries, seriesStart, seriesEnd);
    }

    // Final copies are needed because the lambdas below capture these values.
    final int finalScoringStartIndex = scoringStartIndex;
    final int finalScoringEndIndex = scoringEndIndex;

    // History is trimmed only for a positive scoring start; a scoring start of 0 or -1 keeps the
    // whole series start. In the same way, a scoring end of 0 or -1 falls back to seriesEnd.
    int historyStartIndex =
        (scoringStartIndex > 0)
            ? getHistoryStartIndex(timeSeries, seriesStart, seriesEnd, scoringStartIndex)
            : seriesStart;
    int historyEndIndex = scoringEndIndex > 0 ? scoringEndIndex : seriesEnd;

    // Inclusive on both ends by default; the block below may replace it with one whose end is
    // exclusive.
    Predicate<Integer> isScoringRow =
        index ->
        index <= finalScoringEndIndex
        && index >= finalScoringStartIndex;
    // When the last scoring row falls exactly on the end date, that row is excluded, making the
    // end boundary exclusive. It is skipped when no scoring end index was found.
    if (timeSeries.get(seriesStart).end != null && scoringEndIndex >= 0) {
      long upperBoundaryTimestamp =
          TimeUtils.toMilliseconds(timeSeries.get(seriesStart).end, dateFormat);
      if (timeSeries.get(scoringEndIndex).timestamp == upperBoundaryTimestamp) {
        isScoringRow =
            index ->
                index < finalScoringEndIndex &&
                    index >= finalScoringStartIndex;
      }
    }

    // history grows as the loop runs, so each row's time-series properties see only itself and
    // earlier rows, never later ones.
    List<BaseDataStructure> history = new ArrayList<>(historyEndIndex - historyStartIndex + 1);
    int start = -1;
    int end = -1;
    for (int i = historyStartIndex; i <= historyEndIndex; i++) {
      BaseDataStructure rawBsd = timeSeries.get(i);
      BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);
      history.add(historyRow);
      // Links the transformed row to its raw source row in the holder.
      historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);

      boolean isScoring = isScoringRow.test(i);
      // start and end are measured before this row's copies are added. Example: the holder already
      // has 6 rows, fds are {1, 2, 3}, and scoring covers history rows 1..3. Then start = 6 + 3·1
      // = 9 and end = 6 + 3·3 + 3 - 1 = 17, which covers all 9 copies.
      if (isScoring && start < 0) {
        start = historyDataHolder.getRowsToScore().size();
      }
      if (isScoring) {
        end = historyDataHolder.getRowsToScore().size() + fds.length - 1;
      }

      // Every history row, scoring or not, gets one copy per forecast distance, so this series
      // adds (historyEnd - historyStart + 1) × fds.length rows.
      for (int fd : fds) {
        BaseDataStructure rowToScore = new BaseDataStructure();
        // The copy keeps each distance's time-series properties separate from historyRow, which
        // stays in history.
        rowToScore.copy(historyRow);
        WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow, history);

        historyDataHolder.add(rawBsd, rowToScore);
      }
    }
    if (start < 0) {
      return null;
    }
    return Tuple.create(start, end);
  }

  /**
   * Single-forecast-point mode for one series. It locates the forecast point, either given on the
   * last row or detected from the last known target, and gathers the window of history before it.
   * It then adds one row to score per forecast distance through fillRowBased or fillTimeBased.
   * When the forecast point cannot be placed, the series is skipped with a warning.
   */
  private void doSingleForecastPointPreProcessing(
      List<BaseDataStructure> timeSeries,
      int seriesStart,
      int seriesEnd,
      HistoryDataHolder historyDataHolder,
      Supplier<BaseDataStructure> constructOutput,
      int[] fds) {

    Tuple<Integer, Integer> fpBounds = null;
    BaseDataStructure lastElement = timeSeries.get(seriesEnd);
    Long inputFp = null;
    // A given forecast point is located by timestamp. The series is skipped when there is no exact
    // match and the enclosing pair reaches the last row. For rows at indices 10..14, a point
    // between rows 13 and 14 gives (13, 14) and is skipped, and a point after row 14 gives (14,
    // MAX_VALUE) and is skipped. A point before row 10 gives (MIN_VALUE, 10) and is kept.
    if (lastElement.forecast_point != null) {
      inputFp = TimeUtils.toMilliseconds(lastElement.forecast_point, dateFormat());
      fpBounds = findTimestamp(timeSeries, seriesStart, seriesEnd, inputFp);
      if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem())
          && fpBounds.getSecondItem() >= seriesEnd) {
        if (isMultiseriesModel()) {
          // The series is skipped with a warning and produces no rows.
          logger.log(Level.WARNING, TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(
              lastElement.forecast_point, lastElement.seriesId));
        } else {
          logger.log(Level.WARNING,
              TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point));
        }
        return;
      }
    } else {
      // An unequal pair here is (MIN_VALUE, MAX_VALUE), which means detectForecastPoint found no
      // row with a known target.
      fpBounds = detectForecastPoint(timeSeries, seriesStart, seriesEnd);
      if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem())) {
        if (isMultiseriesModel()) {
          logger.log(Level.WARNING, TimeSeriesErrorMessages.getMissingForecastPointErrorMessage());
        } else {
          logger.log(Level.WARNING,
              TimeSeriesErrorMessages.getMissingSeriesForecastPointErrorMessage(lastElement.seriesId));
        }
        return;
      }
    }

    // Taking the larger index selects the exact match or, when no exact match exists, the later
    // enclosing row; a point between rows 11 and 12 becomes row 12.
    int fpIndex = Math.max(fpBounds.getFirstItem(), fpBounds.getSecondItem());
    // Validation only logs; an invalid point does not stop processing.
    validateForecastPoint(timeSeries, seriesStart, seriesEnd, fpIndex);

    int historyStartIndex = seriesStart;
    int historyEndIndex = fpIndex;

    if (!isTraditionalTimeSeries()) {
      if (isRowBased()) {
        // In row-based mode the window is counted in rows back from the forecast point. For
        // example, with fpIndex 50 and an effective window of (1,10), history covers indices
        // 40..49; the start is clamped to seriesStart when there is too little history.
        historyStartIndex =
            Math.max(fpIndex - effectiveFeatureDerivationWindow().getSecondItem(), seriesStart);
        historyEndIndex = fpIndex - effectiveFeatureDerivationWindow().getFirstItem();
      } else {
        // Time-based history end: the bound is derived from the forecast point's timestamp and the
        // near edge of the effective window. The index found is the matching row or the later
        // enclosing row, so the loop below steps back until the row is at or before the bound,
        // stopping at seriesStart.
        long fpTimestamp = timeSeries.get(fpIndex).timestamp;

        long historyUpperBound =
            TimeUtils.find(
                fpTimestamp,
                effectiveFeatureDerivationWindow().getFirstItem(),
                timeStep().getTimeUnit(),
                false);

        Tuple<Integer, Integer> historyEndIndexBounds =
            findTimestamp(timeSeries, seriesStart, fpIndex, historyUpperBound);
        historyEndIndex = historyEndIndexBounds.getSecondItem();
        long historyEndTimestamp = timeSeries.get(historyEndIndex).timestamp;
        while (historyEndTimestamp > historyUpperBound && historyEndIndex > seriesStart) {
          historyEndIndex--;
          historyEndTimestamp = timeSeries.get(historyEndIndex).timestamp;
        }

        // The history start bound is derived from the history end timestamp and the full size of
        // the effective window.
        long historyStartTimestampBound =
            TimeUtils.find(
                historyEndTimestamp,
                effectiveFeatureDerivationWindow().getSize(),
                timeStep().getTimeUnit(),
                false);
        Tuple<Integer, Integer> historyStartBoundIndexBounds =
            findTimestamp(timeSeries, seriesStart, fpIndex, historyStartTimestampBound);

        // An exact match starts history on that row. Otherwise the later enclosing row is moved
        // back by one, so the row just before the bound is kept. With a bound between rows 20 and
        // 21, the result is 20. With a bound before the series, the result is clamped to
        // seriesStart.
        historyStartIndex = historyStartBoundIndexBounds.getSecondItem();
        if (!historyStartBoundIndexBounds
            .getFirstItem()
            .equals(historyStartBoundIndexBounds.getSecondItem())) {
          historyStartIndex = Math.max(historyStartIndex - 1, seriesStart);
        }
      }
    }

    // Cross-series features use the whole series as history, overriding the window computed above.
    if (hasCrossSeries()) {
      historyStartIndex = seriesStart;
    }

    // History rows are transformed and bound to their sources, but they are not scored here; only
    // the fill methods add rows to score.
    List<BaseDataStructure> history = new ArrayList<>();
    for (int i = historyStartIndex; i <= historyEndIndex; i++) {
      BaseDataStructure rawBsd = timeSeries.get(i);
      if (isTraditionalTimeSeries() && inputFp != null && rawBsd.timestamp > inputFp) {
        continue;
      }

      BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);
      history.add(historyRow);
      historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);
    }

    if (isRowBased()) {
      fillRowBased(
          timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, fds);
    } else {
      fillTimeBased(
          timeSeries,
          seriesStart,
          seriesEnd,
          historyDataHolder,
          history,
          constructOutput,
          fpIndex,
          inputFp, fds);
    }
  }

  /**
   * Adds one row to score per forecast distance, each distance being a row offset from fpIndex.
   * Rows past the series end are synthesized only when the forecast point is the last row.
   * Example: with fpIndex 48, seriesEnd 50 and fds {1, 2, 3, 4}, distances 1 and 2 use rows 49 and
   * 50, and the loop stops at distance 3. With fpIndex 50, all four rows are synthesized.
   */
  private void fillRowBased(
      List<BaseDataStructure> timeSeries,
      int seriesStart,
      int seriesEnd,
      HistoryDataHolder historyDataHolder,
      List<BaseDataStructure> history,
      Supplier<BaseDataStructure> constructOutput,
      int fpIndex,
      int[] fds) {
    boolean allowForwardFilling = fpIndex == seriesEnd;

    for (int fd : fds) {
      int index = fpIndex + fd;
      // break rather than continue: once one distance overshoots the end, the larger distances
      // that follow in the ascending array do too.
      if (index > seriesEnd && !allowForwardFilling) {
        break;
      }

      BaseDataStructure rawBsd;
      if (index <= seriesEnd) {
        rawBsd = timeSeries.get(index);
      } else {
        // The synthesized row copies the last real row. Its timestamp is advanced fd steps, and
        // the date string in s is rewritten to match, so features reading the date column see the
        // new date.
        rawBsd = new BaseDataStructure();
        rawBsd.copy(timeSeries.get(seriesEnd));

        long nextTimestamp =
            TimeUtils.find(rawBsd.timestamp, fd, timeStep().getTimeUnit(), true);
        rawBsd.s[dateIndex()] = TimeUtils.toFormat(nextTimestamp, dateFormat());
        rawBsd.timestamp = nextTimestamp;
      }

      BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);
      // Every distance shares the same history list, so the window for each row to score ends at
      // the forecast point, not at the row itself.
      WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow(), history);

      historyDataHolder.add(rawBsd, rowToScore);
    }
  }

  /**
   * Time-based counterpart of fillRowBased. Forecast distances come from timestamps: when the
   * effective forecast point is at or past the last row, rows are synthesized forward from it.
   * Otherwise each later real row is kept when its distance from the forecast point falls in the
   * forecast window.
   */
  private void fillTimeBased(
      List<BaseDataStructure> timeSeries,
      int seriesStart,
      int seriesEnd,
      HistoryDataHolder historyDataHolder,
      List<BaseDataStructure> history,
      Supplier<BaseDataStructure> constructOutput,
      int lastTargetIndex,
      Long inputFp,
      int[] fds) {

    long effectiveFPTimestamp = timeSeries.get(lastTargetIndex).timestamp;
    int effectiveFPIndex = lastTargetIndex;
    // Nowcasting means the forecast window is exactly (0, 0).
    boolean isNowcasting =
        forecastWindow().getFirstItem() == 0 && forecastWindow().getSecondItem() == 0;
    // Without an explicit forecast point, and when the effective window ends after zero and this
    // is not nowcasting, the forecast point moves forward by getEnd steps. The index moves only if
    // a row has exactly the shifted timestamp; otherwise it stays at lastTargetIndex while the
    // timestamp is shifted.
    if (effectiveFeatureDerivationWindow().getEnd() > 0 && inputFp == null && !isNowcasting) {
      effectiveFPTimestamp =
          TimeUtils.find(
              timeSeries.get(lastTargetIndex).timestamp,
              effectiveFeatureDerivationWindow().getEnd(),
              timeStep().getTimeUnit(),
              true);
      for (int i = lastTargetIndex; i <= seriesEnd; i++) {
        if (timeSeries.get(i).timestamp == effectiveFPTimestamp) {
          effectiveFPIndex = i;
          break;
        }
      }
    }

    // The shifted timestamp is written onto the row stored in timeSeries itself, not onto a copy.
    // Any later read of that row sees the new value.
    if (effectiveFPTimestamp >= timeSeries.get(seriesEnd).timestamp) {
      BaseDataStructure rawBsd = timeSeries.get(effectiveFPIndex);
      rawBsd.timestamp = effectiveFPTimestamp;
      fillForwardTimeBased(rawBsd, historyDataHolder, history, constructOutput, fds);
    } else {
      int rowIndex = effectiveFPIndex;
      int fdIndex = 0;
      // Distances are measured from the given forecast point when there is one, else from the
      // timestamp of the effective forecast row.
      long fp = inputFp != null ? inputFp : timeSeries.get(rowIndex).timestamp;
      while (rowIndex <= seriesEnd && fdIndex < fds.length) {
        long currentTimestamp = timeSeries.get(rowIndex).timestamp;
        int fd = TimeUtils.calculateForecastDistance(fp, currentTimestamp, timeStep());
        // Only the range of fds is checked, not membership. With fds {1, 3, 7}, a row at distance
        // 5 is kept and scored with fd 5, while a row at distance 0 or 8 is passed over.
        if (fd >= fds[0] && fd <= fds[fds.length - 1]) {
          BaseDataStructure rawBsd = timeSeries.get(rowIndex);
          BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);
          WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow(), history);
          historyDataHolder.add(rawBsd, rowToScore);
          rowIndex++;
        } else {
          rowIndex++;
        }
      }
    }
  }

  /**
   * Synthesizes one future row per forecast distance from lastElement. Each copy's timestamp is
   * advanced fd time steps and its date string rewritten, and lastElement itself is left
   * unchanged.
   */
  private void fillForwardTimeBased(
      BaseDataStructure lastElement,
      HistoryDataHolder historyDataHolder,
      List<BaseDataStructure> history,
      Supplier<BaseDataStructure> constructOutput,
      int[] fds) {
    for (int fd : fds) {
      BaseDataStructure rawBsd = new BaseDataStructure();
      rawBsd.copy(lastElement);
      long nextTimestamp =
          TimeUtils.find(
              rawBsd.timestamp, fd, timeStep().getTimeUnit(), true);
      rawBsd.s[dateIndex()] = TimeUtils.toFormat(nextTimestamp, dateFormat());
      rawBsd.timestamp = nextTimestamp;
      BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);
      WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow(), history);

      historyDataHolder.add(rawBsd, rowToScore);
    }
  }

  /**
   * Runs the single-row transform into a fresh output from the supplier. The checked exception is
   * wrapped so the helper can be called from the loops above. The raw row's missing tokens are
   * blanked again on each call, which changes nothing after the first time.
   */
  private BaseDataStructure doNonTimeSeriesTransformation(
      Supplier<BaseDataStructure> constructOutput, BaseDataStructure rawBsd) {
    BaseDataStructure rowToScore = constructOutput.get();
    try {
      transform(rawBsd, rowToScore);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return rowToScore;
  }

  // Binary search over the sorted series; equal items mean an exact match, otherwise the
  // indices enclosing the timestamp (MIN_VALUE / MAX_VALUE when it lies outside the range).
  private Tuple<Integer, Integer> findTimestamp(
      List<BaseDataStructure> timeSeries, int start, int end, long timestamp) {
    // Requires start <= end and ascending timestamps in that range. Example with timestamps [10,
    // 20, 30, 40] at indices 0..3: searching 25 narrows to start 1 and end 2, then mid equals
    // start and (1, 2) is returned. Searching 40 gives (3, 3), and searching 5 gives (MIN_VALUE,
    // 0).
    while (true) {
      long leftValue = timeSeries.get(start).timestamp;
      long rightValue = timeSeries.get(end).timestamp;
      if (timestamp < leftValue) {
        return Tuple.create(Integer.MIN_VALUE, start);
      } else if (timestamp > rightValue) {
        return Tuple.create(end, Integer.MAX_VALUE);
      } else if (leftValue == timestamp) {
        return Tuple.create(start, start);
      } else if (rightValue == timestamp) {
        return Tuple.create(end, end);
      } else {
        int mid = (end + start) / 2;
        // When start and end are adjacent, no mid lies strictly between them, so the enclosing
        // pair is returned; this also guarantees the loop ends.
        if (mid == start) {
          return Tuple.create(start, end);
        } else {
          long midValue = timeSeries.get(mid).timestamp;
          if (timestamp < midValue) {
            end = mid;
          } else {
            start = mid;
          }
        }
      }
    }
  }

  /**
   * Finds the forecast point when none is given: the last row with a non-NaN Double target. When
   * that row is not the last one and the forecast window starts at 0, the following row is used
   * instead. Example for rows 0..9 with targets known through row 7: a window starting at 1 gives
   * (7, 7), and one starting at 0 gives (8, 8).
   */
  private Tuple<Integer, Integer> detectForecastPoint(
      List<BaseDataStructure> timeSeries, int start, int end) {
    // Without a target there is nothing to search, so the last row is the forecast point.
    if (isUnsupervised()) {
      return Tuple.create(end, end);
    }
    for (int index = end; index >= start; index--) {
      BaseDataStructure current = timeSeries.get(index);
      // Targets of any type other than Double are passed over, as are NaN values.
      if (current.target instanceof Double && !Double.isNaN((double) current.target)) {
        return index < end && forecastWindow().getFirstItem() == 0
            ? Tuple.create(index + 1, index + 1)
            : Tuple.create(index, index);
      }
    }
    // No usable target; the caller treats this unequal pair as a missing forecast point.
    return Tuple.create(Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  /**
   * True only when pipeline settings exist and no target column is configured; without pipeline
   * settings the model always counts as supervised.
   */
  private boolean isUnsupervised() {
    return configuration.fearPipeline != null
        ? configuration.inputStructure.targetName == null
        : false;
  }

  /**
   * Picks the first history row needed before scoringStart. The start field is read from the
   * series' first row despite the local's name. History begins at the series start for
   * cross-series features, when no start date is given, and when the computed bound reaches the
   * first row.
   */
  private int getHistoryStartIndex(
      List<BaseDataStructure> timeSeries, int start, int end, int scoringStart) {
    BaseDataStructure lastElement = timeSeries.get(start);
    if (hasCrossSeries()) {
      return start;
    } else if (lastElement.start != null && !isTraditionalTimeSeries()) {
      scoringStart = Math.max(start, scoringStart);
      if (isRowBased()) {
        // In row-based mode the offset is far edge + last forecast distance + 1 rows. For example,
        // with scoringStart 30, far edge 10 and last distance 7, qty is 18 and history starts at
        // row 12.
        int qty = effectiveFeatureDerivationWindow().getSecondItem() + forecastWindow().getSecondItem() + 1;
        return Math.max(scoringStart - qty, start);
      }
      long scoringStartTimestamp = timeSeries.get(scoringStart).timestamp;
      long maxHistoryEnd =
          TimeUtils.findHistoryEnd(
              scoringStartTimestamp, featureDerivationWindow(), forecastWindow().getSecondItem());
      Tuple<Integer, Integer> historyEndIndexBounds =
          findTimestamp(timeSeries, start, scoringStart, maxHistoryEnd);
      // As in the forecast-point path, the later enclosing row is stepped back until its timestamp
      // is not after maxHistoryEnd.
      int maxHistoryEndIndex = historyEndIndexBounds.getSecondItem();
      long historyEndTimestamp = timeSeries.get(maxHistoryEndIndex).timestamp;

      while (historyEndTimestamp > maxHistoryEnd && maxHistoryEndIndex > start) {
        maxHistoryEndIndex--;
        historyEndTimestamp = timeSeries.get(maxHistoryEndIndex).timestamp;
      }

      if (maxHistoryEndIndex == start) {
        return start;
      }

      // A zero-size effective window keeps just one row before the history end, clamped to start.
      int windowSize = effectiveFeatureDerivationWindow().getSize();
      if (windowSize == 0) {
        return Math.max(maxHistoryEndIndex - 1, start);
      }
      long historyStart =
          TimeUtils.find(
              historyEndTimestamp, windowSize, timeStep().getTimeUnit(), false);

      Tuple<Integer, Integer> scoringStartIndexBounds =
          findTimestamp(timeSeries, start, scoringStart, historyStart);
      // An exact match starts history there; otherwise the row before the later enclosing one is
      // used, clamped to start.
      if (scoringStartIndexBounds.getFirstItem().equals(scoringStartIndexBounds.getSecondItem())) {
        return scoringStartIndexBounds.getFirstItem();
      } else {
        return Math.max(scoringStartIndexBounds.getSecondItem() - 1, start);
      }
    } else {
      return start;
    }
  }

  /**
   * Returns the first scoring row. When the series' first row has a start date, that date is used.
   * Otherwise the scoring start is offset from the series start by the far edge of the full window
   * plus the last forecast distance. Example for row-based mode: start 100, far edge 10, last
   * distance 7 and end 150 give row 117.
   */
  private int getScoringStartIndex(List<BaseDataStructure> timeSeries, int start, int end) {
    BaseDataStructure lastElement = timeSeries.get(start);
    if (lastElement.start == null && isTraditionalTimeSeries()) {
      return start;
    } else {
      long scoringStartTimestamp;
      if (lastElement.start != null) {
        scoringStartTimestamp = TimeUtils.toMilliseconds(lastElement.start, dateFormat());
      } else {
        int qty = featureDerivationWindow().getSecondItem() + forecastWindow().getSecondItem();
        if (isRowBased()) {
          return Math.min(start + qty, end);
        }
        // Time-based case: the series' first timestamp is advanced qty time steps to get the
        // scoring start time.
        long seriesStartTimestamp = timeSeries.get(start).timestamp;
        scoringStartTimestamp =
            TimeUtils.find(
                seriesStartTimestamp,
                qty,
                timeStep().getTimeUnit(),
                true);
      }

      Tuple<Integer, Integer> scoringStartIndexBounds =
          findTimestamp(timeSeries, start, end, scoringStartTimestamp);
      // Taking the larger index gives the matching row or the next row after the timestamp. A
      // timestamp after the last row yields Integer.MAX_VALUE, and then no row counts as scoring.
      return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
    }
  }

  /**
   * Returns the last scoring row. It is the series end when the first row has no end date;
   * otherwise it is the matching row or the earlier of the two rows enclosing the end date. An end
   * date before the series gives Integer.MIN_VALUE, which makes the caller use the full series as
   * history and score no rows.
   */
  private int getScoringEndIndex(List<BaseDataStructure> timeSeries, int start, int end) {
    BaseDataStructure lastElement = timeSeries.get(start);
    if (lastElement.end != null) {
      long scoringEndTimestamp = TimeUtils.toMilliseconds(lastElement.end, dateFormat());
      Tuple<Integer, Integer> scoringEndIndexBounds =
          findTimestamp(timeSeries, start, end, scoringEndTimestamp);
      return Math.min(scoringEndIndexBounds.getFirstItem(), scoringEndIndexBounds.getSecondItem());
    } else {
      return end;
    }
  }

  /**
   * Logs a warning when the forecast point has too little history before it; it never throws and
   * never changes the index.
   */
  private void validateForecastPoint(
      List<BaseDataStructure> timeSeries, int start, int end, int index) {
    if (isTraditionalTimeSeries()) {
      return;
    }

    String seriesStartDate = null;
    String forecastPointDate = null;
    String nearestValidForecastPoint = null;

    String seriesId = timeSeries.get(start).seriesId;

    boolean isValid = true;
    if (isRowBased()) {
      // Enough history is checked against the full window, but the suggested valid point uses the
      // effective window; an invalid point is only logged, and processing continues.
      boolean enoughHistory = index - start >= featureDerivationWindow().getSecondItem();
      if (!enoughHistory) {
        isValid = false;
        // Example: start 0, full far edge 10 and forecast index 6 fail the check, and the
        // suggested point is row min(0 + effective far edge, end).
        int validIndex = Math.min(start + effectiveFeatureDerivationWindow().getSecondItem(), end);

        seriesStartDate = timeSeries.get(start).s[dateIndex()];
        forecastPointDate = timeSeries.get(index).s[dateIndex()];
        nearestValidForecastPoint = timeSeries.get(validIndex).s[dateIndex()];
      }
    } else {
      // Time-based checks apply only to supervised models. The point is invalid when the series
      // start, advanced by the effective far edge in time steps, lies after the forecast point's
      // timestamp; an unsupervised time-based series is never flagged.
      if (!isUnsupervised()) {
        long timestamp = timeSeries.get(index).timestamp;
        long seriesStart = timeSeries.get(start).timestamp;

        long validStart =
            TimeUtils.find(
                seriesStart,
                effectiveFeatureDerivationWindow().getSecondItem(),
                timeStep().getTimeUnit(),
                true);

        if (validStart > timestamp) {
          isValid = false;
          seriesStartDate = timeSeries.get(start).s[dateIndex()];
          forecastPointDate = timeSeries.get(index).s[dateIndex()];
          nearestValidForecastPoint = TimeUtils.toFormat(validStart, dateFormat());
        }
      }
    }

    if (!isValid) {
      if (isMultiseriesModel()) {
        logger.log(Level.WARNING, TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(
            seriesStartDate, forecastPointDate, nearestValidForecastPoint, seriesId));
      } else {
        logger.log(Level.WARNING, TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(
            seriesStartDate, forecastPointDate, nearestValidForecastPoint));
      }
    }
  }

  private Comparator<BaseDataStructure> getDefaultComparator() {
    return new TimeSeriesComparator<>(
        bsd -> bsd.seriesId, bsd -> bsd.timestamp);
  }

  /**
   * Every id in the input has an entry in seriesOrder because the map was filled from the same
   * rows, so seriesOrder::get never returns null during the sort.
   */
  private Comparator<BaseDataStructure> getOriginalSeriesIdOrderComparator(
      Map<String, Integer> seriesOrder) {
    return new TimeSeriesComparator<>(
        bsd -> bsd.seriesId, Comparator.comparing(seriesOrder::get), bsd -> bsd.timestamp);
  }

  /**
   * Builds the graph in a fixed order. addTaskplans skips any task list whose parents are not
   * already in the graph, so the inputs, transforms and processed columns have to be added before
   * it. The helpers read the configuration field, not params, so callers assign the field first.
   */
  private FeatureExecutionGraph initializeGraph(Configuration params) {
    DataStructureMetaInfo inputStructure = params.inputStructure;
    FeatureFactoryFacade featureFactory = new FeatureFactoryFacade();
    FeatureExecutionGraph graph =
        new FeatureExecutionGraph(
            inputStructure.timestampName, inputStructure.seriesIdName, inputStructure.weightName);
    addInitializations(featureFactory, graph, configuration);
    addTransforms(featureFactory, graph, configuration);
    addProcessedColumns(featureFactory, graph, configuration);
    addTaskplans(featureFactory, graph, configuration);
    addPostProcessedColumns(featureFactory, graph, configuration);
    return graph;
  }

  /**
   * Adds one graph node per processed-column task, chosen by the task's class name. Date, calendar
   * and inflated-value tasks become factory transforms. Cross-series, arithmetic and text tasks
   * become rolling aggregations with their own window sizes. Unknown class names become
   * placeholder nodes.
   */
  private static void addProcessedColumns(
      FeatureFactoryFacade featureFactory,
      FeatureExecutionGraph graph,
      Configuration configuration) {
    com.dorralin.fear.dr660e2a3080453d58600f3252.params.Pipeline fearPipeline = configuration.fearPipeline;
    if (fearPipeline == null || fearPipeline.processedColumns == null) {
      return;
    }
    MetaData metaData = fearPipeline.getMetadata();
    int[] effectiveFdw = metaData.getEffectiveFdwWindow();
    Tuples.FDW fdw =
        new Tuples.FDW(
            Math.abs(effectiveFdw[1]),
            Math.abs(effectiveFdw[0]),
            metaData.getTimeUnit());

    // The default window is the difference of the raw effective window bounds, for example [-10,
    // -1] gives 9. Individual cases below may override it.
    int effectiveFdwLength = effectiveFdw[1] - effectiveFdw[0];
    Tuples.TimeDelta timeStep = metaData.getTimeStep();

    // add processed column commands
    String seriesIdName = configuration.inputStructure.seriesIdName;
    String dateColumn = configuration.inputStructure.timestampName;
    String dateFormat = configuration.datetimeFormats.get(dateColumn);
    CalendarEvents calendarEvents = metaData.getEvents();
    Map<String, List<CommonEvent>> commonEvents = metaData.getCommonEvents();
    for (Transform transform : fearPipeline.processedColumns) {

      Task task = transform.getTask();
      String[] parents = transform.getParents();
      String targetFeatureName = task.getFeatureName();
      String className = task.getClassName();
      FeatureTransformType transformName = FeatureTransformType.getEnum(className);

      int windowSize = effectiveFdwLength;
      AggregatorInfo info = null;
      ExecutionParams params = null;
      String comparedString = null;
      switch (className) {
          // DATE
        case "date.Duration":
          {
            DRTimeUnit timeUnit = task.getTimeUnit();
            // The duration is computed between the first parent column and the series date column.
            graph.add(featureFactory.getDateDurationTransform(targetFeatureName, timeUnit, new String[] {parents[0], dateColumn}));
            break;
          }
        case "date.HourBasedFeatures":
          {
            graph.add(
                featureFactory.getHourBasedTransform(
                    targetFeatureName, parents, task.getCycle()));
            break;
          }
          // TEMPORAL
        case "temporal.TemporalAggregationPreprocessor":
          {
            // No node is added for this class, so features that depend on it are not found in the
            // graph.
            break;
          }
          // INFLATED VALUES
        case "inflated_values.InflatedValuesPreprocessor":
        case "inflated_values.MaskInflatedValuesPreprocessor":
          {
            graph.add(
                featureFactory.getInflatedValuesTransform(targetFeatureName, parents, transformName, task.getInflatedValues()));
            break;
          }
          // CALENDAR / CALENDAR EVENT
        case "calendar.EventTypeNDaysFromCurrentDate":
        {
          int numberOfDays = task.getNumberOfDays();
          graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName, calendarEvents, task.getTimeUnit(), numberOfDays));
          break;
        }
        case "calendar.CalendarType":
        case "calendar.PreviousEventType":
        case "calendar.NextEventType":
        case "calendar.DurationToNextEvent":
        case "calendar.DurationFromPreviousEvent":
        case "calendar.CalendarFlag":
          {
            graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName, calendarEvents, task.getTimeUnit()));
            break;
          }
          // STATISTICS / CROSS SERIES
        case "cross_series.CrossSeriesPreprocessor":
        case "cross_series.CrossSeriesBinaryPreprocessor":
        case "cross_series.CrossSeriesValidationPreprocessor":
          {
            // Cross-series aggregations use a window of 0 and the time step's unit, and they pass
            // the group-by column to the initializer. A non-null compared label turns on label
            // comparison.
            windowSize = 0;
            comparedString = task.getComparedLabel();
            params = task.getAggregation().asFractionalComparedParams(targetFeatureName, comparedString != null, comparedString);
            String groupByColumn = task.getGroupByColumn();
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setCommonEvents(commonEvents)
                        .setAggregatorInitialization(
                                PipelineUtils.createInitializer(
                                        transformName, params, windowSize, parents, calendarEvents, groupByColumn, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }
          // SIMPLE ARITHMETIC
        case "transform.Transform":
          {
            Execution execution = task.getMethod();
            if (execution == Execution.SEASONAL_DIFF) {
              boolean firstSeasonalReplacement = task.getFirstSeasonalReplacement(false);
              Double tolerance = task.getTolerance();
              Tuples.TimeDelta period = task.getPeriod();

              params =
                  execution.asSeasonalDiffParams(
                      targetFeatureName, period, firstSeasonalReplacement, tolerance, timeStep);
              // Seasonal differencing takes one more row than the default window, for example 9
              // becomes 10, and the ROW unit below counts this window in rows.
              windowSize++;
            } else {
              params = new SimpleExecutionParams(targetFeatureName, execution);
            }

            // Sequential differencing needs at least twice the time step's first item, for example
            // max(9, 2·1) = 9, or max(9, 2·6) = 12.
            if (params.getExecution() == Execution.SEQ_DIFF) {
              windowSize = Math.max(windowSize, 2 * timeStep.getFirstItem());
            }

            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(DRTimeUnit.ROW)
                    .setCommonEvents(commonEvents)
                        .setAggregatorInitialization(
                                PipelineUtils.createInitializer(
                                        transformName, params, windowSize, parents, calendarEvents, null, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }
          // TEXT
        case "text.TextCount":
          {
            // Text counting looks only at the current row, so the window is 1. Method CHAR counts
            // characters, and any other method counts with the non-char mode.
            windowSize = 1;
            boolean isCharCounter = task.getMethod().equals(Execution.CHAR);
            params = Execution.TEXT_COUNT.asTextCountParams(targetFeatureName, isCharCounter);
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setCommonEvents(commonEvents)
                        .setAggregatorInitialization(
                                PipelineUtils.createInitializer(
                                        transformName, params, windowSize, parents, calendarEvents, null, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }
          // UNSUPPORTED COMMAND
        default:
          {
            // Unknown class names do not stop the build. They get an Unsupported aggregator
            // carrying the class name and parents, and a printable execution holding the task's
            // arguments.
            info =
                new AggregatorInfo.Builder()
                    .setName(FeatureTransformType.UNSUPPORTED)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(DRTimeUnit.ROW)
                    .setCommonEvents(commonEvents)
                    .setAggregatorInitialization(() -> new Unsupported(className, parents))
                    .buildCommonRollingAggregatorInfo();
            graph.add(
                new PrintableExecution(targetFeatureName, className, task.getArguments()), info);
            break;
          }
      }
    }
  }

  /**
   * Adds rolling-aggregation nodes for task plans; it returns early under the same condition as
   * addProcessedColumns. Each task list is added only when all of its parents already exist in the
   * graph, and every task in the list is then dispatched on its class name.
   */
  private static void addTaskplans(
      FeatureFactoryFacade featureFactory,
      FeatureExecutionGraph graph,
      Configuration configuration) {
    com.dorralin.fear.dr660e2a3080453d58600f3252.params.Pipeline fearPipeline = configuration.fearPipeline;
    if (fearPipeline == null || fearPipeline.processedColumns == null) {
      return;
    }
    MetaData metaData = fearPipeline.getMetadata();
    int[] effectiveFdw = metaData.getEffectiveFdwWindow();
    Tuples.FDW fdw =
        new Tuples.FDW(
            Math.abs(effectiveFdw[1]),
            Math.abs(effectiveFdw[0]),
            metaData.getTimeUnit());
    int effectiveFdwLength = effectiveFdw[1] - effectiveFdw[0];
    Tuples.TimeDelta timeStep = metaData.getTimeStep();

    String seriesIdName = configuration.inputStructure.seriesIdName;
    String dateColumn = configuration.inputStructure.timestampName;
    String weightColumn = configuration.inputStructure.weightName;
    double rareEventCutoff = metaData.getRareEventCutoff();
    String dateFormat = configuration.datetimeFormats.get(dateColumn);
    CalendarEvents calendarEvents = metaData.getEvents();
    Map<String, List<CommonEvent>> commonEvents = metaData.getCommonEvents();

    // add taskplan commands
    Set<String> endOfMonthFeatures = new HashSet<>();
    // One missing parent skips the entire task list, not just the task that needs it.
    for (Tasklist tasklist : fearPipeline.taskplans) {
      String[] parents = tasklist.getParents();
      boolean skip = false;
      for (String parent : parents) {
        if (!graph.contains(parent)) {
          skip = true;
        }
      }
      if (skip) {
        continue;
      }
      for (Task task : tasklist.getTasklist()) {

        String targetFeatureName = task.getFeatureName();
        String className = task.getClassName();
        String season = null;
        FeatureTransformType transformName = FeatureTransformType.getEnum(className);
        int windowSize = effectiveFdwLength;
        AggregatorInfo info = null;
        ExecutionParams params = null;

        switch (className) {

          // FORECAST POINT
          case "forecast_point.ForecastPoint":
          // These classes add no node.
          case "row_type.GlobalRowType":
          case "pass_through.PassThrough":
          case "statistics.WindowCountsMultiseries":
          {
            // do nothing
            break;
          }

            // STATISTICS / CATEGORICAL STATS
          case "statistics.CategoricalStats":
          case "statistics.CategoricalStatsMultiseries":
            {
              windowSize = task.getWindowSize();
              Execution execution = task.getMethod();
              CategoricalStatsExecutionParams.MostFrequentScheme mostFrequentScheme =
                  task.getMostFrequentScheme();
              params =
                  new CategoricalStatsExecutionParams(
                      targetFeatureName, execution, mostFrequentScheme);
              info =
                  new AggregatorInfo.Builder()
                      .setName(transformName)
                      .setSeriesIdFeature(seriesIdName)
                      .setWindowSize(windowSize)
                      .setDateFeature(dateColumn)
                      .setDateFormat(dateFormat)
                      .setTimeUnit(timeStep.getSecondItem())
                      .setCommonEvents(commonEvents)
                          .setAggregatorInitialization(
                                  PipelineUtils.createInitializer(
                                          transformName, params, windowSize, parents, calendarEvents, null, fdw))
                      .buildCommonRollingAggregatorInfo();

              graph.add(params, info);
              break;
            }
            // TARGET TREND
          case "target_trend.TargetTrend":
            {
              params = task.getMethod().asNumericParams(targetFeatureName);
              // Target trend uses at least 4 time steps' worth of rows, for example max(4·3, 9) =
              // 12, and counts that window in rows.
              windowSize = Math.max(4 * timeStep.getFirstItem(), windowSize);
              season = task.getMatchingSeason();
              boolean excludeUncommonEvents = task.excludeUncommonEvents();
              info =
                  new AggregatorInfo.Builder()
                      .setName(transformName)
                      .setSeriesIdFeature(seriesIdName)
                      .setWindowSize(windowSize)
                      .setDateFeature(dateColumn)
                      .setDateFormat(dateFormat)
                      .setTimeUnit(DRTimeUnit.ROW)
                      .setSeason(season)
                      .setCommonEvents(commonEvents)
                      .setExcludeUncommonEvents(excludeUncommonEvents)
                          .setAggregatorInitialization(
                                  PipelineUtils.createInitializer(
                                          transformName, params, windowSize, parents, calendarEvents, null, fdw))
                      .buildCommonRollingAggregatorInfo();

              graph.add(params, info);
              break;
            }

            // NAIVE PREDICTIONS
          case "naive_prediction.SimpleNaive":
          case "naive_prediction.NaivePredictionsV2":
          {
            // Only the V2 variant may fall back to simple naive. When either period is given, the
            // long period is listed before the short one. With neither period, plain naive
            // parameters are built without any periods.
            boolean hasFallbackToSimpleNaive = transformName.equals(FeatureTransformType.NAIVE_PREDICTIONS_V2);
            NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events = NaiveExecutionParams.REMOVE_SPECIAL_EVENTS.getEnum(task.removeSpecialEvents());
            boolean handle_end_of_month = task.handleEndOfMonth();
            if (handle_end_of_month) {
              endOfMonthFeatures.add(targetFeatureName);
            }
            boolean removeUncommonEvents = task.removeUncommonEvents();
            boolean extractFalgs = task.extractFlags();
            Tuples.TimeDelta shortPeriod = task.getShortPeriod();
            Tuples.TimeDelta longPeriod = task.getLongPeriod();
            if (shortPeriod == null && longPeriod == null) {
              params = Execution.NAIVE.asNaiveParams(targetFeatureName, extractFalgs, remove_special_events, rareEventCutoff);
            } else {
              List<Tuples.TimeDelta> periods = new ArrayList<>();
              if (longPeriod != null) {
                periods.add(longPeriod);
              }
              if (shortPeriod != null) {
                periods.add(shortPeriod);
              }
              params =
                      Execution.NAIVE.asNaiveParams(targetFeatureName, periods, extractFalgs, remove_special_events, rareEventCutoff, hasFallbackToSimpleNaive);
            }
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setCommonEvents(commonEvents)
                        .setRemoveUncommonEvents(removeUncommonEvents)
                        .setAggregatorInitialization(
                                PipelineUtils.createInitializer(
                                        transformName, params, windowSize, parents, calendarEvents,null, fdw))
                        .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }

            // NAIVE BINARY
          case "statistics.BinaryMean":
          case "statistics.BinaryMeanMultiseries":
          case "naive_prediction.NaiveBinary":
          case "naive_prediction.NaiveBinaryMultiseries":
          {
            String compareLabel = task.getComparedLabel();
            // A blank label counts as absent here, unlike the cross-series case, which treats any
            // non-null label as present.
            boolean isComparedLabelPresent = compareLabel != null && !compareLabel.isEmpty();
            params = Execution.BINARY_MEAN.asFractionalComparedParams(targetFeatureName, isComparedLabelPresent, compareLabel);
            windowSize = task.getWindowSize();
            season = task.getMatchingSeason();
            boolean excludeUncommonEvents = task.excludeUncommonEvents();
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setSeason(season)
                    .setCommonEvents(commonEvents)
                    .setExcludeUncommonEvents(excludeUncommonEvents)
                    .setAggregatorInitialization(
                        PipelineUtils.createInitializer(
                            transformName, params, windowSize, parents, calendarEvents, null, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }

            // LAG
          case "lag_extractor.KthLagExtractor":
          case "lag_extractor.KthLagExtractorMultiseries":
          {
            windowSize = task.getWindowSize();
            int k = task.getK();
            season = task.getMatchingSeason();
            boolean excludeUncommonEvents = task.excludeUncommonEvents();
            params = Execution.LAG.asLagParams(targetFeatureName, k);
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setSeason(season)
                    .setCommonEvents(commonEvents)
                    .setExcludeUncommonEvents(excludeUncommonEvents)
                    .setAggregatorInitialization(
                        PipelineUtils.createInitializer(
                            transformName, params, windowSize, parents, calendarEvents, null, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }

            // SEASONAL NAIVE PREDICTIONS
          case "naive_prediction.SeasonalNaiveIterativeMerge":
          {
            // Unlike the simple naive case, the special-event setting is upper-cased before it is
            // mapped to its enum. The period is split into its unit count and its unit.
            NaiveExecutionParams.REMOVE_SPECIAL_EVENTS remove_special_events = NaiveExecutionParams.REMOVE_SPECIAL_EVENTS.getEnum(task.removeSpecialEvents().toUpperCase());
            double tolerance = task.getTolerance();
            Tuples.TimeDelta period = task.getPeriod();
            String intramonth_methodStr = "";
            NaiveExecutionParams.INTRAMONTH_METHOD intramonth_method = NaiveExecutionParams.INTRAMONTH_METHOD.getEnum(intramonth_methodStr);
            params =
                Execution.NAIVE.asNaiveParams(
                    targetFeatureName,
                    period.getUnitCount(),
                    period.getTimeUnit(),
                    tolerance,
                    intramonth_method,
                    false,
                    remove_special_events,
                    rareEventCutoff);
            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setCommonEvents(commonEvents)
                        .setRemoveUncommonEvents(false)
                        .setAggregatorInitialization(
                                PipelineUtils.createInitializer(
                                        transformName, params, windowSize, parents, calendarEvents,null, fdw))
                        .buildCommonRollingAggregatorInfo();
            graph.add(params, info);
            break;
          }

            // DATA QUALITY
          case "statistics.DataQualityAffected":
            {
              windowSize = task.getWindowSize();
              season = task.getMatchingSeason();
              boolean excludeUncommonEvents = task.excludeUncommonEvents();
              // Data quality is computed as a rolling maximum, with the output type taken from the
              // task.
              params = Execution.MAX.asNumericParams(targetFeatureName, task.getOutputVartype());
              info =
                  new AggregatorInfo.Builder()
                      .setName(transformName)
                      .setSeriesIdFeature(seriesIdName)
                      .setWindowSize(windowSize)
                      .setDateFeature(dateColumn)
                      .setDateFormat(dateFormat)
                      .setTimeUnit(timeStep.getSecondItem())
                      .setSeason(season)
                      .setCommonEvents(commonEvents)
                      .setExcludeUncommonEvents(excludeUncommonEvents)
                      .setAggregatorInitialization(
                          PipelineUtils.createInitializer(
                              transformName, params, windowSize, parents, calendarEvents, null, fdw))
                      .buildCommonRollingAggregatorInfo();

              graph.add(params, info);
              break;
            }
          case "statistics.NumericStats":
          case "statistics.AggregatedBaseline":
          case "statistics.AggregatedBaselineMultiseries":
          case "statistics.NumericStatsMultiseries":
          {
            windowSize = task.getWindowSize();
            boolean logTransform = task.useLogTransform();
            season = task.getMatchingSeason();
            boolean excludeUncommonEvents = task.excludeUncommonEvents();

            List<Double> hourOfWeekWeights = task.getHourOfWeekWeights();
            WeightsToUse.Weights weights = null;
            // Weights apply only to plain numeric stats. A weight column with hour-of-week weights
            // uses both, either one alone is used by itself, and with neither the weights stay
            // null.
            if (FeatureTransformType.NUMERIC_STATS.equals(transformName)) {
              if (weightColumn != null && hourOfWeekWeights != null) {
                weights = new WeightsToUse.DefinedByUserAndHourOfWeek(hourOfWeekWeights);
              } else if (weightColumn != null) {
                weights = new WeightsToUse.DefinedByUser();
              } else if (hourOfWeekWeights != null) {
                weights = new WeightsToUse.HourOfWeek(hourOfWeekWeights);
              }
            }

            params = task.getMethod().asLogNumericParams(targetFeatureName, logTransform, weights);

            info =
                new AggregatorInfo.Builder()
                    .setName(transformName)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(timeStep.getSecondItem())
                    .setSeason(season)
                    .setCommonEvents(commonEvents)
                    .setExcludeUncommonEvents(excludeUncommonEvents)
                    .setAggregatorInitialization(
                        PipelineUtils.createInitializer(
                            transformName, params, windowSize, parents, calendarEvents, null, fdw))
                    .buildCommonRollingAggregatorInfo();

            graph.add(params, info);
            break;
          }

            // UNSUPPORTED COMMAND
          default:
            {
              info =
                  new AggregatorInfo.Builder()
                      .setName(FeatureTransformType.UNSUPPORTED)
                      .setSeriesIdFeature(seriesIdName)
                      .setWindowSize(windowSize)
                      .setDateFeature(dateColumn)
                      .setDateFormat(dateFormat)
                      .setTimeUnit(DRTimeUnit.ROW)
                      .setCommonEvents(commonEvents)
                      .setAggregatorInitialization(() -> new Unsupported(className, parents))
                      .buildCommonRollingAggregatorInfo();
              graph.add(
                  new PrintableExecution(targetFeatureName, className, task.getArguments()), info);
              break;
            }
        }
      }
    }
  }

  /**
   * Adds post-processed columns. A Difference task becomes a diff transform over its parents, and
   * any other class name becomes the same placeholder node used by the other builders.
   */
  private static void addPostProcessedColumns(
      FeatureFactoryFacade featureFactory,
      FeatureExecutionGraph graph,
      Configuration configuration) {
    com.dorralin.fear.dr660e2a3080453d58600f3252.params.Pipeline fearPipeline = configuration.fearPipeline;
    if (fearPipeline == null || fearPipeline.processedColumns == null) {
      return;
    }
    MetaData metaData = fearPipeline.getMetadata();
    int[] effectiveFdw = metaData.getEffectiveFdwWindow();
    Tuples.FDW fdw =
        new Tuples.FDW(
            Math.abs(effectiveFdw[1]),
            Math.abs(effectiveFdw[0]),
            metaData.getTimeUnit());

    int effectiveFdwLength = effectiveFdw[1] - effectiveFdw[0];
    Tuples.TimeDelta timeStep = metaData.getTimeStep();

    // add post-processed column commands
    String seriesIdName = configuration.inputStructure.seriesIdName;
    String dateColumn = configuration.inputStructure.timestampName;
    String dateFormat = configuration.datetimeFormats.get(dateColumn);
    CalendarEvents calendarEvents = metaData.getEvents();
    Map<String, List<CommonEvent>> commonEvents = metaData.getCommonEvents();
    for (Transform transform : fearPipeline.postProcessedColumns) {

      Task task = transform.getTask();
      String[] parents = transform.getParents();
      String targetFeatureName = task.getFeatureName();
      String className = task.getClassName();
      FeatureTransformType transformName = FeatureTransformType.getEnum(className);

      int windowSize = effectiveFdwLength;
      AggregatorInfo info = null;
      ExecutionParams params = null;
      switch (className) {
        // POST-PREPROCESSING
        case "postprocessing.Difference":
          {
            graph.add(featureFactory.getDiffTransform(targetFeatureName, parents));
            break;
          }
          // UNSUPPORTED COMMAND
        default:
          {
            info =
                new AggregatorInfo.Builder()
                    .setName(FeatureTransformType.UNSUPPORTED)
                    .setSeriesIdFeature(seriesIdName)
                    .setWindowSize(windowSize)
                    .setDateFeature(dateColumn)
                    .setDateFormat(dateFormat)
                    .setTimeUnit(DRTimeUnit.ROW)
                    .setCommonEvents(commonEvents)
                    .setAggregatorInitialization(() -> new Unsupported(className, parents))
                    .buildCommonRollingAggregatorInfo();
            graph.add(
                new PrintableExecution(targetFeatureName, className, task.getArguments()), info);
            break;
          }
      }
    }
  }

  /**
   * Adds input nodes. The target, series id and weight columns are added when named, and each
   * numeric and string column is added with its position in its own name array as its index.
   * String columns may be parsed as dates, percentages, lengths or currency according to their
   * type conversion code.
   */
  private static void addInitializations(
      FeatureFactoryFacade featureFactory,
      FeatureExecutionGraph graph,
      Configuration configuration) {
    if (configuration.inputStructure.targetName != null) {
      graph.add(featureFactory.getNumericTargetInitialization(configuration.inputStructure.targetName));
    }
    if (configuration.inputStructure.seriesIdName != null) {
      graph.add(featureFactory.getSeriesIdInitialization(configuration.inputStructure.seriesIdName));
    }
    if (configuration.inputStructure.weightName != null) {
      graph.add(featureFactory.getWeightInitialization(configuration.inputStructure.weightName));
    }
    for (int i = 0; i < configuration.inputStructure.doubleFeatureNames.length; i++) {
      String name = configuration.inputStructure.doubleFeatureNames[i];
      graph.add(featureFactory.getNumericFeatureInitialization(name, i));
    }
    for (int i = 0; i < configuration.inputStructure.stringFeatureNames.length; i++) {
      String name = configuration.inputStructure.stringFeatureNames[i];
      FeatureInitialization initialization = null;
      // The checks run in sequence, so a later match replaces an earlier one: a column with a
      // datetime format and a currency code ends up with the currency initialization.
      if (configuration.typeConversions.containsKey(name)) {
        String conversion = configuration.typeConversions.get(name);
        if (configuration.datetimeFormats.containsKey(name)) {
          String format = configuration.datetimeFormats.get(name);
          initialization = featureFactory.getDateFeatureInitialization(name, i, format);
        }
        if ("P".equals(conversion)) {
          initialization = featureFactory.getPercentageFeatureInitialization(name, i);
        }
        if ("L".equals(conversion)) {
          initialization = featureFactory.getLengthFeatureInitialization(name, i);
        }
        Matcher matcher = CURRENCY_PATTERN.matcher(conversion);
        if (matcher.find()) {
          // The code is split on "__"; the second part must exist, and the optional third part is
          // the cents separator. No third part selects "$__", "." selects "$__.", and any other
          // separator selects "$__,".
          String [] currencyFormat = conversion.split("__");
          String currSymbol = currencyFormat[1];
          String centsSeparator = null;
          if (currencyFormat.length > 2) {
            centsSeparator = currencyFormat[2];
          }
          if (currSymbol.equals("$")) {
            currSymbol = "\\$";
          }
          String conversionKey = "$__,";
          if (centsSeparator == null) {
            conversionKey = "$__";
          } else if (centsSeparator.equals(".")) {
            conversionKey = "$__.";
          }
          initialization = featureFactory.getCurrencyFeatureInitialization(name, i, conversionKey);
        }
      }

      // Columns with no conversion, or a conversion that no check matched, are read as plain
      // strings.
      if (initialization == null) {
        initialization = featureFactory.getStringFeatureInitialization(name, i);
      }
      graph.add(initialization);
    }
  }

  /**
   * Adds one transform node per configured transform, chosen by its transformation type and
   * arguments. The parents come from getParents. A transform that matches no branch still gets a
   * node, one that throws when evaluated, so the build itself does not fail.
   */
  private static void addTransforms(
      FeatureFactoryFacade featureFactory,
      FeatureExecutionGraph graph,
      Configuration configuration) {
    for (DRTransform transform : configuration.transforms) {
      String name = transform.name;
      String [] parents = getParents(transform, configuration.universeColumns);
      FeatureTransform featureTransform = null;

      if (transform.getTransformationEnum() == TransformationEnum.VAR_TYPE) {
        // A target type of "D" means a date source. args[4]'s first character selects the
        // transform type, args[6] is an optional numeric replacement with NaN as the default, and
        // args[5] = "C" picks a string output over a numeric one.
        if (transform.args[3].equals("D")) {
          char transformType = ((String) transform.args[4]).charAt(0);
          double replacement = Double.NaN;
            if (transform.args[6] != null) {
              replacement = (double) transform.args[6];
            }
          if (transform.args[5].equals("C")) {
            featureTransform = featureFactory.getDateToStringTransform(name, parents, transformType, replacement);
          } else {
            featureTransform = featureFactory.getDateToDoubleTransform(name, parents, transformType, replacement);
          }
        }
        // Whether the source is numeric is decided by the first parent alone; it selects between
        // the numeric-to-string, string-to-string and string-to-numeric conversions below.
        boolean isSourceNumeric = configuration.inputStructure.isNumeric(parents[0]);
        if (isSourceNumeric && (transform.args[3].equals("C") || transform.args[3].equals("CI"))) {
          featureTransform = featureFactory.getDoubleToStringTransform(name, parents);
        }
        if (!isSourceNumeric && (transform.args[3].equals("T") || transform.args[3].equals("C"))) {
          featureTransform = featureFactory.getStringToStringTransform(name, parents);
        }
        if (!isSourceNumeric && transform.args[3].equals("N")) {
          double replacement = Double.NaN;
          if (transform.args[4] != null) {
            replacement = (double) transform.args[4];
          }
          featureTransform = featureFactory.getStringToNumericTransform(name, parents, replacement);
        }
      }
      if (transform.getTransformationEnum() == TransformationEnum.USER_DEFINED) {
        String formula = (String) transform.args[3];
        Map<String, String> mappings = formulaMapping(formula, configuration.universeColumns);
          featureTransform = featureFactory.getUserTransform(name, formula, mappings);
      }
      if (transform.getTransformationEnum() == TransformationEnum.TEXT_SIMILARITY) {
          featureTransform = featureFactory.getTextSimilarity(name, parents);
      }
        if (transform.getTransformationEnum() == TransformationEnum.INTERACTION_FEATURE) {
          String separator = (String) transform.args[4];
          featureTransform = featureFactory.getInteractionTransform(name, separator, parents);
        };
      // The duration unit becomes minutes only when both columns' formats contain "m"; otherwise
      // it stays in days.
      if (transform.getTransformationEnum() == TransformationEnum.DATE_DURATION) {
        final String firstFormat = configuration.datetimeFormats.get((String) transform.args[3]);
        final String secondFormat = configuration.datetimeFormats.get((String) transform.args[4]);
        DRTimeUnit timeUnit = DRTimeUnit.DAY;
        if (firstFormat.contains("m") && secondFormat.contains("m")) {
          timeUnit = DRTimeUnit.MINUTE;
        }
        featureTransform = featureFactory.getDateDurationTransform(name, timeUnit, parents);
      }
      // The placeholder throws UnsupportedOperationException naming the transformation type only
      // when it is evaluated.
      if (featureTransform == null) {
        featureTransform = featureFactory.getCustomTransform(name, featureSource -> {
          throw new UnsupportedOperationException("Unsupported transform " + transform.getTransformationEnum());
        }, parents);
      }
      graph.add(featureTransform);
    }
  }

  /**
   * Resolves a transform's parent column names from its arguments. args[2] holds the transform id
   * as a numeric object, and the double cast unboxes it before it is narrowed to int.
   * Formula-based ids take the columns referenced in the formula, interaction ids take two indexed
   * columns, date duration ids take column names directly, and every other id takes the column at
   * index args[0].
   */
  public static String[] getParents(DRTransform transform, String[] universeColumns) {
    Object [] args = transform.args;
    int tranformId = (int) (double) args[2];
    switch (tranformId) {
      case TransformationEnum.USER_DEFINED:
      case TransformationEnum.TEXT_SIMILARITY: {
        // The parents come from HashMap values, so they are unique but in no fixed order; a
        // formula using x2 twice yields one parent.
        String formula = (String) args[3];
        Map<String, String> argumentsMapping = formulaMapping(formula, universeColumns);
        return argumentsMapping.values().toArray(new String[0]);
      }
      case TransformationEnum.INTERACTION_FEATURE: {
        String firstParentVariable = (String) args[3];
        // replace removes every "x", so "x4" becomes index 4 into universeColumns.
        int firstParentColumnIndex = Integer.parseInt(firstParentVariable.replace("x", ""));
        String secondParentVariable = (String) args[5];
        int secondParentColumnIndex = Integer.parseInt(secondParentVariable.replace("x", ""));
        return new String[] {
            universeColumns[firstParentColumnIndex],
            universeColumns[secondParentColumnIndex]
        };
      }
      case TransformationEnum.DATE_DURATION:
        return new String[] {(String) args[3], (String) args[4]};
      default:
        int parentIndex = (int) (double) args[0];
        return new String[] {universeColumns[parentIndex]};
    }
  }

  /**
   * Maps each formula variable to its column name. For example, "x0 + x2 * x0" with universe [a,
   * b, c] gives {x0: a, x2: c}, since repeated variables overwrite the same key. An index outside
   * universeColumns throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, String> formulaMapping(final String formula,
      final String[] universeColumns) {
    Matcher matcher = FORMULA_VARIABLE_PATTERN.matcher(formula);
    Map<String, String> argumentsMapping = new HashMap<>();
    while (matcher.find()) {
      String variableName = matcher.group();
      int universeIndex = Integer.parseInt(variableName.replace("x", ""));
      String columnName = universeColumns[universeIndex];
      argumentsMapping.put(variableName, columnName);
    }
    return argumentsMapping;
  }
}

/*
 * Turns a batch of raw input rows into the rows a time series model scores. Each row's date column
 * is parsed into milliseconds, the rows are sorted by series and time, and the sorted list is cut
 * into one contiguous range per series. The last row of each series picks the mode: historical
 * mode expands every history row over all forecast distances, while single forecast point mode
 * finds one forecast point and builds one row per forecast distance after it. Every produced row
 * passes through the wrapped transformer via transform(in, out), and all of them collect in one
 * shared HistoryDataHolder, which the optional pipeline then processes. All window and format
 * fields come from readParameters, so it must run, directly or through the two-argument
 * constructor, before the batch transform is used.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.preprocessing;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseTransformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Transformer;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeSeriesComparator;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeSeriesErrorMessages;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.fear.dr660e2a3080453d58600f3252.HistoryDataHolder;
import com.dorralin.fear.dr660e2a3080453d58600f3252.Pipeline;
import com.dorralin.fear.dr660e2a3080453d58600f3252.PipelineUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.WindowUtil;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps another Transformer: the per-row transform delegates to it, and the batch transform adds
 * the time series windowing around those per-row calls.
 */
public class TimeSeriesDataPreprocessor extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    /**
     * Used only for warnings; a missing forecast point makes the series get skipped, while an
     * invalid one is logged and processing continues.
     */
    private static Logger logger = Logger.getLogger(TimeSeriesDataPreprocessor.class.getName());

    /**
     * When true, the history slice in forecast point mode is not narrowed to the feature
     * derivation window, and validateForecastPoint returns at once.
     */
    private boolean isTraditionalTimeSeries;
    private Tuples.TimeDelta timeStep;
    private Tuples.FDW featureDerivationWindow;
    /**
     * The effective window is the one used to narrow history slices and to validate forecast
     * points; featureDerivationWindow is the one handed to WindowUtil and to the scoring-start and
     * history-end arithmetic.
     */
    private Tuples.FDW effectiveFeatureDerivationWindow;
    /**
     * Forecast distance bounds, expanded into the fds array by TimeUtils.generateRange; the pair
     * (0, 0) is treated as nowcasting in fillTimeBased.
     */
    private Tuple<Integer, Integer> forecastWindow;
    private String dateFormat;
    private boolean isMultiseriesModel;
    /**
     * Position in each row's s array of the date string that dateFormat parses; synthetic future
     * rows get their formatted date written back here.
     */
    private int dateIndex;
    /**
     * When true, distances and windows count rows instead of time-step units.
     */
    private boolean isRowBased;
    private Transformer dataPreprocessor;
    private boolean useFEAR;
    /**
     * Non-null only when useFEAR was read as true; isUnsupervised and the cross-series checks read
     * it.
     */
    private Pipeline fear_pipeline;

    /**
     * All configuration fields keep their Java defaults until readParameters is called.
     */
    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor) {
        this.dataPreprocessor = dataPreprocessor;
    }

    public TimeSeriesDataPreprocessor(Transformer dataPreprocessor, DRDataInputStream params)  throws Exception {
        this.dataPreprocessor = dataPreprocessor;
        readParameters(params);
    }

    public Pipeline getFearPipeline(){
        return fear_pipeline;
    }
    
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        dataPreprocessor.transform(in, out);
        out.timestamp = in.timestamp;
        out.seriesId = in.seriesId;
        out.exposure = in.exposure;
        out.offset = in.offset;
        out.target = in.target;
        out.is_historical_predictions = in.is_historical_predictions;
    }

    /**
     * Prepares rows for scoring. Main steps:
     *      * parses date string to milliseconds(long), temporary keeps it here
     *      * sorts table by Series/timestamp
     *      * creates one row to score per row and forecast distance
     *      * remove extra rows
     * @param input input dataframe
     * @param constructOutput - builder of base structures - result of one row.
     * @return rows to score
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> input, Supplier<BaseDataStructure> constructOutput) {
        // Holds the same row objects as the input, so the timestamp parsed below is written onto
        // the caller's rows.
        List<BaseDataStructure> timeSeries = new ArrayList<>();
        // Rank of each series id by first appearance in the input, used only to keep that order
        // when sorting multiseries data.
        Map<String, Integer> seriesOrder = new HashMap<>();
        int seriesCounter = 0;

        for (BaseDataStructure row: input) {
            // row.timestamp is overwritten with the parsed date; every later step reads this field
            // rather than the date string.
            row.timestamp = TimeUtils.toMilliseconds(row.s[dateIndex], dateFormat);

            if (!seriesOrder.containsKey(row.seriesId)) {
                seriesOrder.put(row.seriesId, seriesCounter);
                seriesCounter += 1;
            }

            timeSeries.add(row);
        }

        Comparator<BaseDataStructure> comparator;

        // Multiseries data keeps series in the order they first appeared; otherwise the default
        // comparator groups by seriesId with no regard to input order, then sorts by time.
        if (isMultiseriesModel) {
            comparator = getOriginalSeriesIdOrderComparator(seriesOrder);
        } else {
            comparator = getDefaultComparator();
        }

        timeSeries.sort(comparator);

        // After sorting each series is contiguous, so the first index where an id is seen starts
        // its range; ids A,A,B,B,B give starts [0, 2].
        List<Integer> seriesIdsStartIndexes = new ArrayList<>();
        Set<String> seriesIds = new HashSet<>();
        for (int i=0; i < timeSeries.size(); i++) {
            BaseDataStructure current = timeSeries.get(i);
            if (!seriesIds.contains(current.seriesId)) {
                seriesIdsStartIndexes.add(i);
                seriesIds.add(current.seriesId);
            }
        }

        HistoryDataHolder historyDataHolder = new HistoryDataHolder();

        // The forecast distances each history or forecast point row is expanded over; the helpers
        // receive it as fds.
        int [] forecastWindowRange = TimeUtils.generateRange(forecastWindow, timeStep);

        // One (start, end) pair per historical series, holding inclusive positions in the holder's
        // rows to score.
        List<Tuple<Integer, Integer>> outputMask = new ArrayList<>(seriesIds.size());

        int size = 0;
        for (int seriesIndex=0; seriesIndex<seriesIdsStartIndexes.size(); seriesIndex++) {
            int seriesStart = seriesIdsStartIndexes.get(seriesIndex);
            // A series ends one before the next series starts, and the last one at the list end;
            // starts [0, 2] in a list of 5 give ranges 0..1 and 2..4.
            int seriesEnd = timeSeries.size() - 1;
            if (seriesIndex < seriesIdsStartIndexes.size() - 1) {
                seriesEnd = seriesIdsStartIndexes.get(seriesIndex + 1) - 1;
            }

            BaseDataStructure lastElement = timeSeries.get(seriesEnd);
            // The mode is chosen per series from its last sorted row alone.
            boolean isHistorical = lastElement.is_historical_predictions;

            if (isHistorical) {
                if (!isUnsupervised()) {
                    // When the series is supervised, trailing rows without a numeric target are
                    // dropped from historical scoring. If no row has one, the series is skipped.
                    while (seriesEnd >= seriesStart && !(lastElement.target instanceof Double && !Double.isNaN(((Double) lastElement.target)))) {
                        seriesEnd--;
                        lastElement = seriesEnd >= seriesStart ? timeSeries.get(seriesEnd) : lastElement;
                    }
                    if (seriesEnd < seriesStart) {
                        continue;
                    }
                }
                // This call appends rows to the holder even for rows it does not mark as scoring;
                // the mask picks out the ones to return.
                Tuple<Integer, Integer> mask = doHistoricalPreProcessing(timeSeries, seriesStart, seriesEnd, historyDataHolder, constructOutput, forecastWindowRange);
                if (mask == null) {
                    // A null result means no row was a scoring row; (0, -1) adds nothing to size
                    // and makes the copy loop below skip the series.
                    mask = Tuple.create(0, -1);
                }
                // Counts rows to copy, for example a mask of (10, 21) adds 12.
                size += Math.max(0, mask.getSecondItem() - mask.getFirstItem() + 1);
                outputMask.add(mask);
            } else {
                doSingleForecastPointPreProcessing(timeSeries, seriesStart, seriesEnd, historyDataHolder, constructOutput, forecastWindowRange);
            }
        }

        // Runs once, after every series has been added, so the pipeline sees the rows of all
        // series together.
        if (useFEAR) {
            fear_pipeline.execute(historyDataHolder);
        }

        // Empty only when no historical series reached the mask step, for example when all series
        // are in forecast point mode; then every row in the holder is returned. Otherwise only the
        // masked ranges are copied, in series order.
        if (outputMask.isEmpty()) {
            return Enumerable.from(historyDataHolder.getRowsToScore());
        }

        List<BaseDataStructure> output = new ArrayList<>(size);
        for (Tuple<Integer, Integer> tup : outputMask) {
            for (int i = tup.getFirstItem(); i <= tup.getSecondItem(); i++) {
                // Mask positions were recorded as the rows were added, before the pipeline ran.
                output.add(historyDataHolder.getRowsToScore().get(i));
            }
        }

        return Enumerable.from(output);
    }

    /**
     * Works out the scoring rows from the series' start and end fields and the history to keep
     * before them, expands each history row into one row per forecast distance, and returns the
     * holder positions spanning the expanded rows of the scoring rows, or null when none is
     * scoring.
     */
    private Tuple<Integer, Integer> doHistoricalPreProcessing(List<BaseDataStructure> timeSeries,
                                                              int seriesStart,
                                                              int seriesEnd,
                                                              HistoryDataHolder historyDataHolder,
                                                              Supplier<BaseDataStructure> constructOutput,
                                                              int[] fds) {
        BaseDataStructure lastElement = timeSeries.get(seriesEnd);
        int scoringStartIndex = -1;
        int scoringEndIndex = -1;

        // Scoring indexes are computed only when the last row reaches the parsed start; otherwise
        // both stay -1, no row counts as scoring and the method returns null.
        if (lastElement.timestamp >= TimeUtils.toMilliseconds(lastElement.start, dateFormat)) {
            scoringStartIndex = getScoringStartIndex(timeSeries, seriesStart, seriesEnd);
            scoringEndIndex = getScoringEndIndex(timeSeries, seriesStart, seriesEnd);
        }

        final int finalScoringStartIndex = scoringStartIndex;
        final int finalScoringEndIndex = scoringEndIndex;

        // A scoring start of -1 or 0 keeps the whole series from seriesStart as history; the same
        // rule applies to the end on the next line.
        int historyStartIndex = scoringStartIndex > 0 ? getHistoryStartIndex(timeSeries, seriesStart, seriesEnd, scoringStartIndex) : seriesStart;
        int historyEndIndex = scoringEndIndex > 0 ? scoringEndIndex : seriesEnd;

        // Both bounds are inclusive here.
        Predicate<Integer> isScoringRow = index -> index <= finalScoringEndIndex && index >= finalScoringStartIndex;

        // When the scoring end row sits exactly on the parsed end boundary, that row stops being
        // scoring; with the end at index 7 on the boundary, rows up to 6 are scored.
        if (timeSeries.get(seriesStart).end != null && scoringEndIndex >= 0) {
            long upperBoundaryTimestamp = TimeUtils.toMilliseconds(timeSeries.get(seriesStart).end, dateFormat);
            if (timeSeries.get(scoringEndIndex).timestamp == upperBoundaryTimestamp) {
                isScoringRow = index -> index < finalScoringEndIndex && index >= finalScoringStartIndex;
            }
        }

        // The list grows inside the loop, so when row i is expanded it holds the transformed rows
        // from historyStartIndex up to i.
        List<BaseDataStructure> history = new ArrayList<>(historyEndIndex - historyStartIndex + 1);

        int start = -1;
        int end = -1;

        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);

            history.add(historyRow);
            historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);

            boolean isScoring = isScoringRow.test(i);

            // Position the first expanded row of the first scoring row will take, read before its
            // rows are added.
            if (isScoring && start < 0) {
                start = historyDataHolder.getRowsToScore().size();
            }

            if (isScoring) {
                // Position of the last expanded row of this row; with 40 rows already held and 3
                // distances, rows 40 to 42 are added and end becomes 42. Only scoring rows update
                // it, so it ends at the last scoring row.
                end = historyDataHolder.getRowsToScore().size() + fds.length - 1;
            }


            for (int fd : fds) {
                BaseDataStructure rowToScore = new BaseDataStructure();
                // Each expanded row copies the already transformed historyRow, so the delegate
                // runs once per history row rather than once per distance.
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
     * Finds one forecast point index, takes the history slice that ends there, then builds the
     * rows after it by rows or by time. The series is skipped with a warning when no forecast
     * point can be found.
     */
    private void doSingleForecastPointPreProcessing(List<BaseDataStructure> timeSeries,
                                                    int seriesStart,
                                                    int seriesEnd,
                                                    HistoryDataHolder historyDataHolder,
                                                    Supplier<BaseDataStructure> constructOutput,
                                                    int[] fds) {
        Tuple<Integer, Integer> fpBounds = null;
        BaseDataStructure lastElement = timeSeries.get(seriesEnd);
        Long inputFp = null;

        // An explicit forecast point is looked up in the series. Processing goes on after an exact
        // hit, or when the point falls between rows that are not the last pair or before the first
        // row. It stops when the point lies past the last row, where the result is (seriesEnd,
        // MAX_VALUE), or between the last two rows.
        if (lastElement.forecast_point != null) {
            inputFp = TimeUtils.toMilliseconds(lastElement.forecast_point, dateFormat);
            fpBounds = findTimestamp(timeSeries, seriesStart, seriesEnd, inputFp);
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem()) && fpBounds.getSecondItem() >= seriesEnd) {
                String message;
                if (isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point, lastElement.seriesId);
                } else {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage(lastElement.forecast_point);
                }
                logger.log(Level.WARNING, message);
                return;
            }
        } else {
            // Without an explicit point, an unequal pair is returned only when no row has a
            // numeric target.
            fpBounds = detectForecastPoint(timeSeries, seriesStart, seriesEnd);
            if (!fpBounds.getFirstItem().equals(fpBounds.getSecondItem())) {
                String message;
                if (isMultiseriesModel) {
                    message = TimeSeriesErrorMessages.getMissingForecastPointErrorMessage();
                } else {
                    message = TimeSeriesErrorMessages.getMissingSeriesForecastPointErrorMessage(lastElement.seriesId);
                }
                logger.log(Level.WARNING, message);
                return;
            }
        }

        // For an exact hit both items are equal; for a bracket it picks the later row, and a point
        // before the series gives seriesStart.
        int fpIndex = Math.max(fpBounds.getFirstItem(), fpBounds.getSecondItem());

        // This only logs; the forecast point index is used unchanged.
        validateForecastPoint(timeSeries, seriesStart, seriesEnd, fpIndex);

        int historyStartIndex = seriesStart;
        int historyEndIndex = fpIndex;

        // Traditional time series keep the whole series up to the forecast point as history.
        if (!isTraditionalTimeSeries) {
            if (isRowBased) {
                // The row-based window is counted backwards in rows from the forecast point. The
                // start is clamped to seriesStart when there is too little history.
                historyStartIndex = Math.max(fpIndex - effectiveFeatureDerivationWindow.getSecondItem(), seriesStart);
                // For example, with fpIndex 50 and effective window items (1, 10), history runs
                // from row 40 to row 49, and the start is clamped at seriesStart.
                historyEndIndex = fpIndex - effectiveFeatureDerivationWindow.getFirstItem();
            } else {
                long fpTimestamp = timeSeries.get(fpIndex).timestamp;
                // Upper history bound: the forecast point timestamp shifted by the window's first
                // item in time-step units.
                long historyUpperBound = TimeUtils.find(fpTimestamp, effectiveFeatureDerivationWindow.getFirstItem(), timeStep.getTimeUnit(), false);

                Tuple<Integer, Integer> historyEndIndexBounds = findTimestamp(timeSeries, seriesStart, fpIndex, historyUpperBound);
                // The second item is the exact match or the upper side of a bracket, so it may lie
                // above the bound; the loop below walks back.
                historyEndIndex = historyEndIndexBounds.getSecondItem();

                long historyEndTimestamp = timeSeries.get(historyEndIndex).timestamp;

                // Steps back until the row is at or under the bound, stopping at seriesStart even
                // if that row is still above it.
                while (historyEndTimestamp > historyUpperBound && historyEndIndex > seriesStart) {
                    historyEndIndex--;
                    historyEndTimestamp = timeSeries.get(historyEndIndex).timestamp;
                }

                // The start bound is the chosen history end shifted by the whole window size.
                long historyStartTimestampBound = TimeUtils.find(historyEndTimestamp, effectiveFeatureDerivationWindow.getSize(), timeStep.getTimeUnit(), false);

                Tuple<Integer, Integer> historyStartBoundIndexBounds = findTimestamp(timeSeries, seriesStart, fpIndex, historyStartTimestampBound);
                historyStartIndex = historyStartBoundIndexBounds.getSecondItem();

                // When the start bound is not an exact match, the row before the upper bracket is
                // taken so the slice begins at or before the bound; a bound before the series
                // gives (MIN_VALUE, seriesStart), which clamps back to seriesStart.
                if (!historyStartBoundIndexBounds.getFirstItem().equals(historyStartBoundIndexBounds.getSecondItem())) {
                    historyStartIndex = Math.max(historyStartIndex - 1, seriesStart);
                }
            }
        }

        // A cross-series pipeline gets the full series history whatever the window says.
        if (useFEAR && fear_pipeline.hasCrossSeries()){
            historyStartIndex = seriesStart;
        }

        List<BaseDataStructure> history = new ArrayList<>();
        for (int i = historyStartIndex; i <= historyEndIndex; i++) {
            BaseDataStructure rawBsd = timeSeries.get(i);
            // Only traditional series with an explicit forecast point drop rows after that point;
            // every other case keeps the whole index range.
            if (!isTraditionalTimeSeries || inputFp == null || rawBsd.timestamp <= inputFp) {
                BaseDataStructure historyRow = doNonTimeSeriesTransformation(constructOutput, rawBsd);
                history.add(historyRow);
                historyDataHolder.bindHistoricalToOrigin(historyRow, rawBsd);
            }
        }

        if (isRowBased) {
            fillRowBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, fds);
        } else {
            fillTimeBased(timeSeries, seriesStart, seriesEnd, historyDataHolder, history, constructOutput, fpIndex, inputFp, fds);
        }
    }

    /**
     * Each distance fd maps to row fpIndex + fd. Rows past the series end are made up only when
     * the forecast point is the last row; otherwise the loop stops at the first distance past the
     * end. With fpIndex 8, seriesEnd 10 and distances 1 to 5, rows 9 and 10 are used and the loop
     * stops at 11.
     */
    private void fillRowBased(List<BaseDataStructure> timeSeries,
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
            if (index > seriesEnd && !allowForwardFilling) {
                break;
            }

            BaseDataStructure rawBsd;
            if (index <= seriesEnd) {
                rawBsd = timeSeries.get(index);
            } else {
                rawBsd = new BaseDataStructure();
                // A made-up future row copies the last row and moves its timestamp fd steps on,
                // and the date string is rewritten so the delegate sees the new date too.
                rawBsd.copy(timeSeries.get(seriesEnd));
                long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, timeStep.getTimeUnit(), true);
                rawBsd.s[dateIndex] = TimeUtils.toFormat(nextTimestamp, dateFormat);
                rawBsd.timestamp = nextTimestamp;
            }

            BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);

            WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow, history);
            historyDataHolder.add(rawBsd, rowToScore);
        }
    }

    /**
     * lastTargetIndex is the forecast point index. Rows are either synthesized past the series end
     * or taken from existing rows whose forecast distance falls in the window.
     */
    private void fillTimeBased(List<BaseDataStructure> timeSeries,
                               int seriesStart,
                               int seriesEnd,
                               HistoryDataHolder historyDataHolder,
                               List<BaseDataStructure> history,
                               Supplier<BaseDataStructure> constructOutput,
                               int lastTargetIndex,
                               Long inputFp,
                               int [] fds) {
        long effectiveFPTimestamp = timeSeries.get(lastTargetIndex).timestamp;
        int effectiveFPIndex = lastTargetIndex;

        // A forecast window of exactly (0, 0) counts as nowcasting, which keeps the forecast point
        // where it is.
        boolean isNowcasting = (forecastWindow.getFirstItem() == 0) && (forecastWindow.getSecondItem() == 0);

        // With a positive window end, no explicit forecast point and no nowcasting, the forecast
        // point is moved on by the window end in time-step units. The index follows only if a row
        // has exactly that timestamp; otherwise it stays at lastTargetIndex while the timestamp
        // moves.
        if (effectiveFeatureDerivationWindow.getEnd() > 0 && inputFp == null && !isNowcasting) {
            effectiveFPTimestamp = TimeUtils.find(timeSeries.get(lastTargetIndex).timestamp,
                    effectiveFeatureDerivationWindow.getEnd(), timeStep.getTimeUnit(), true);
            for (int i = lastTargetIndex; i <= seriesEnd; i++) {
                if (timeSeries.get(i).timestamp == effectiveFPTimestamp) {
                    effectiveFPIndex = i;
                    break;
                }
            }
        }

        // When the forecast point reaches the last row, future rows are made up from the row at
        // effectiveFPIndex. Its timestamp is set on that row object itself, which is also the one
        // in timeSeries.
        if (effectiveFPTimestamp >= timeSeries.get(seriesEnd).timestamp) {
            BaseDataStructure rawBsd = timeSeries.get(effectiveFPIndex);
            rawBsd.timestamp = effectiveFPTimestamp;
            fillForwardTimeBased(rawBsd, historyDataHolder, history, constructOutput, fds);
        } else {
            // Score existing rows whose forecast distance falls inside the forecast window
            int rowIndex = effectiveFPIndex;
            int fdIndex = 0;
            // Distances are measured from the explicit forecast point when given, else from the
            // row at effectiveFPIndex.
            long fp = inputFp != null ? inputFp : timeSeries.get(rowIndex).timestamp;
            while (rowIndex <= seriesEnd && fdIndex < fds.length) {
                long currentTimestamp = timeSeries.get(rowIndex).timestamp;
                // Each remaining row up to seriesEnd gets its own distance and is scored only when
                // it lies between the first and last entries of fds.
                int fd = TimeUtils.calculateForecastDistance(fp, currentTimestamp, timeStep);
                if (fd >= fds[0] && fd <= fds[fds.length-1]) {
                    BaseDataStructure rawBsd = timeSeries.get(rowIndex);
                    BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);

                    WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow, history);
                    historyDataHolder.add(rawBsd, rowToScore);
                    rowIndex += 1;
                } else {
                    rowIndex += 1;
                }
            }
        }
    }

    /**
     * Builds one made-up row per distance, each measured from lastElement's timestamp rather than
     * from the previous new row; timestamp T with distances 1, 2, 3 gives T plus 1, 2 and 3 steps.
     */
    private void fillForwardTimeBased(BaseDataStructure lastElement,
                                      HistoryDataHolder historyDataHolder,
                                      List<BaseDataStructure> history,
                                      Supplier<BaseDataStructure> constructOutput,
                                      int [] fds) {
        for (int fd : fds) {
            BaseDataStructure rawBsd = new BaseDataStructure();
            rawBsd.copy(lastElement);
            long nextTimestamp = TimeUtils.find(rawBsd.timestamp, fd, timeStep.getTimeUnit(), true);
            rawBsd.s[dateIndex] = TimeUtils.toFormat(nextTimestamp, dateFormat);
            rawBsd.timestamp = nextTimestamp;

            BaseDataStructure rowToScore = doNonTimeSeriesTransformation(constructOutput, rawBsd);

            WindowUtil.setTimeSeriesProps(rowToScore, rawBsd.timestamp, fd, featureDerivationWindow, history);
            historyDataHolder.add(rawBsd, rowToScore);
        }
    }

    /**
     * Makes a fresh output row from the supplier and runs the per-row transform on it. A checked
     * exception is wrapped in RuntimeException because the batch transform declares none.
     */
    private BaseDataStructure doNonTimeSeriesTransformation(Supplier<BaseDataStructure> constructOutput, BaseDataStructure rawBsd) {
        BaseDataStructure rowToScore = constructOutput.get();
        try {
            transform(rawBsd, rowToScore);
            return rowToScore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binary search for a timestamp in the sorted inclusive range [start, end]. It returns (i, i)
     * for an exact hit, (MIN_VALUE, start) below the range, (end, MAX_VALUE) above it, or the two
     * neighbouring indexes around it. For timestamps [10, 20, 30, 40] and target 25: mid 1 (20)
     * sets start to 1, mid 2 (30) sets end to 2, then mid equals start, so (1, 2) is returned.
     */
    private Tuple<Integer, Integer> findTimestamp(List<BaseDataStructure> timeSeries, int start, int end, long timestamp) {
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
            }
            int mid = (end + start) / 2;
            if (mid == start) {
                return Tuple.create(start, end);
            }
            long midValue = timeSeries.get(mid).timestamp;
            if (timestamp < midValue) {
                end = mid;
            } else {
                start = mid;
            }
        }
    }

    /**
     * Unsupervised series use the last row. Otherwise the scan goes back to the last row with a
     * numeric, non-NaN target. If trailing rows lack one and the forecast window starts at 0, the
     * point is the row after it: targets up to row 5 in rows 0..7 give (6, 6). No target at all
     * gives (MIN_VALUE, MAX_VALUE), which callers treat as not found.
     */
    private Tuple<Integer, Integer> detectForecastPoint(List<BaseDataStructure> timeSeries, int start, int end) {
        if (isUnsupervised()) {
            return Tuple.create(end, end);
        }
        for (int index=end; index>=start; index--) {
            BaseDataStructure current = timeSeries.get(index);
            if (current.target instanceof Double && !Double.isNaN(((Double) current.target))) {
                return index < end && forecastWindow.getFirstItem() == 0 ? Tuple.create(index + 1, index + 1) : Tuple.create(index, index);
            }
        }
        return Tuple.create(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * False without a pipeline; true when the pipeline's output meta info names no target.
     */
    private boolean isUnsupervised() {
        return fear_pipeline != null ? fear_pipeline.getOutMetaInfo().targetName == null : false;
    }

    /**
     * The whole series is history when a cross-series pipeline is used, when the series has no
     * start field, or for traditional series. Row-based history goes back far enough for both
     * windows: FDW second item 10 and forecast window second item 5 give 16 rows, so scoring start
     * 30 gives 14.
     */
    private int getHistoryStartIndex(List<BaseDataStructure> timeSeries, int start, int end, int scoringStart) {
        BaseDataStructure lastElement = timeSeries.get(start);

        if(fear_pipeline != null && fear_pipeline.hasCrossSeries()){
            return start;
        }

        if (lastElement.start == null || isTraditionalTimeSeries) {
            return start;
        }

        scoringStart = Math.max(start, scoringStart);
        if (isRowBased) {
            int qty = effectiveFeatureDerivationWindow.getSecondItem() + forecastWindow.getSecondItem() + 1;
            return Math.max(scoringStart - qty, start);
        }

        long scoringStartTimestamp = timeSeries.get(scoringStart).timestamp;
        // The time-based path finds the latest history end the first scoring row can use, then
        // walks back to a row at or under it, as in forecast point mode.
        long maxHistoryEnd = TimeUtils.findHistoryEnd(scoringStartTimestamp, featureDerivationWindow, forecastWindow.getSecondItem());
        Tuple<Integer, Integer> historyEndIndexBounds = findTimestamp(timeSeries, start, scoringStart, maxHistoryEnd);
        int maxHistoryEndIndex = historyEndIndexBounds.getSecondItem();
        long historyEndTimestamp = timeSeries.get(maxHistoryEndIndex).timestamp;

        while (historyEndTimestamp > maxHistoryEnd && maxHistoryEndIndex > start) {
            maxHistoryEndIndex--;
            historyEndTimestamp = timeSeries.get(maxHistoryEndIndex).timestamp;
        }

        // Walking back to the series start means the whole series is history.
        if (maxHistoryEndIndex == start) {
            return start;
        }

        int windowSize = effectiveFeatureDerivationWindow.getSize();

        // A zero-size window keeps just one row before the history end, clamped to the series
        // start.
        if (windowSize == 0) {
            return Math.max(maxHistoryEndIndex - 1, start);
        }

        long historyStart = TimeUtils.find(historyEndTimestamp, windowSize, timeStep.getTimeUnit(), false);
        Tuple<Integer, Integer> scoringStartIndexBounds = findTimestamp(timeSeries, start, scoringStart, historyStart);

        // An exact match starts history at that row; otherwise it starts one row before the upper
        // bracket so the bound is covered.
        if (scoringStartIndexBounds.getFirstItem().equals(scoringStartIndexBounds.getSecondItem())) {
            return scoringStartIndexBounds.getFirstItem();
        }

        return Math.max(scoringStartIndexBounds.getSecondItem() - 1, start);
    }

    /**
     * Without a start field, traditional series score from the first row. A start field gives the
     * date to search for. Otherwise scoring skips both windows from the series start: in rows, as
     * min(start + qty, end), so qty 15 in rows 0..9 gives 9, or in time-step units. The search
     * result is the exact row or the row after the timestamp.
     */
    private int getScoringStartIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure lastElement = timeSeries.get(start);

        if (lastElement.start == null && isTraditionalTimeSeries) {
            return start;
        }

        long scoringStartTimestamp;

        if (lastElement.start != null) {
            scoringStartTimestamp = TimeUtils.toMilliseconds(lastElement.start, dateFormat);
        } else {
            int qty = featureDerivationWindow.getSecondItem() + forecastWindow.getSecondItem();
            if (isRowBased) {
                return Math.min(start + qty, end);
            }
            long seriesStartTimestamp = timeSeries.get(start).timestamp;
            scoringStartTimestamp = TimeUtils.find(seriesStartTimestamp, qty, timeStep.getTimeUnit(), true);
        }

        Tuple<Integer, Integer> scoringStartIndexBounds = findTimestamp(timeSeries, start, end, scoringStartTimestamp);
        return Math.max(scoringStartIndexBounds.getFirstItem(), scoringStartIndexBounds.getSecondItem());
    }

    /**
     * With an end field this returns the exact row or the row before the timestamp, by taking the
     * smaller bound; without one, the last row of the series.
     */
    private int getScoringEndIndex(List<BaseDataStructure> timeSeries, int start, int end) {
        BaseDataStructure lastElement = timeSeries.get(start);

        if (lastElement.end != null) {
            long scoringEndTimestamp = TimeUtils.toMilliseconds(lastElement.end, dateFormat);
            Tuple<Integer, Integer> scoringEndIndexBounds = findTimestamp(timeSeries, start, end, scoringEndTimestamp);
            return Math.min(scoringEndIndexBounds.getFirstItem(), scoringEndIndexBounds.getSecondItem());
        } else {
            return end;
        }
    }

    /**
     * Logs a warning when the forecast point has too little history before it. Row-based checks
     * need at least the FDW second item in rows: start 0, second item 10 and index 6 fail.
     * Time-based checks need the series start, moved on by the effective window's second item, not
     * to lie after the forecast point, and are skipped for unsupervised series.
     */
    private void validateForecastPoint(List<BaseDataStructure> timeSeries, int start, int end, int index) {
        if (isTraditionalTimeSeries) return;
        String seriesStartDate = null;
        String forecastPointDate = null;
        String nearestValidForecastPoint = null;
        String seriesId = timeSeries.get(start).seriesId;
        boolean isValid = true;

        if (isRowBased) {
            // An invalid forecast point is only logged, and processing continues. The nearest
            // valid index below is capped at the series end when history is short.
            boolean enoughHistory = (index - start) >= featureDerivationWindow.getSecondItem();

            if (!enoughHistory) {
                isValid = false;
                int validIndex = Math.min(start +  effectiveFeatureDerivationWindow.getSecondItem(), end);
                seriesStartDate = timeSeries.get(start).s[dateIndex];
                forecastPointDate = timeSeries.get(index).s[dateIndex];
                nearestValidForecastPoint = timeSeries.get(validIndex).s[dateIndex];
            }

        } else if(!isUnsupervised()) {
            long timestamp = timeSeries.get(index).timestamp;
            long seriesStart = timeSeries.get(start).timestamp;
            long validStart = TimeUtils.find(seriesStart, effectiveFeatureDerivationWindow.getSecondItem(), timeStep.getTimeUnit(), true);

            if (validStart > timestamp) {
                isValid = false;
                seriesStartDate = timeSeries.get(start).s[dateIndex];
                forecastPointDate = timeSeries.get(index).s[dateIndex];
                nearestValidForecastPoint = TimeUtils.toFormat(validStart, dateFormat);
            }
        }

        if (!isValid) {
            String message;
            if (isMultiseriesModel) {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(seriesStartDate,
                        forecastPointDate, nearestValidForecastPoint, seriesId);
            } else {
                message = TimeSeriesErrorMessages.getInvalidForecastPointErrorMessage(seriesStartDate,
                        forecastPointDate, nearestValidForecastPoint);
            }
            logger.log(Level.WARNING, message);
        }
    }

    /**
     * Compares by seriesId, then by the time parsed again from the date string. The intersection
     * casts make the lambdas serializable.
     */
    private Comparator<BaseDataStructure> getDefaultComparator() {
        return new TimeSeriesComparator<>((Function<BaseDataStructure, String> & Serializable) bsd -> bsd.seriesId,
                (Function<BaseDataStructure, Long> & Serializable) bsd -> TimeUtils.toMilliseconds(bsd.s[dateIndex], dateFormat));
    }

    /**
     * Orders series by their first-appearance rank in seriesOrder, then by parsed time.
     */
    private Comparator<BaseDataStructure> getOriginalSeriesIdOrderComparator(Map<String, Integer> seriesOrder) {
        return new TimeSeriesComparator<>((Function<BaseDataStructure, String> & Serializable) bsd -> bsd.seriesId,
                Comparator.comparing((Function<String, Integer> & Serializable) seriesOrder::get),
                (Function<BaseDataStructure, Long> & Serializable) bsd -> TimeUtils.toMilliseconds(bsd.s[dateIndex], dateFormat));
    }

    /**
     * Fields are read in a fixed order that must match the stream's layout. timeStep is read
     * before both windows because they take its time unit. The pipeline, when enabled, is read
     * last from the same stream.
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(1L, dis);
        isTraditionalTimeSeries = dis.readBoolean();
        timeStep = new Tuples.TimeDelta(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        featureDerivationWindow = new Tuples.FDW(dis.readInt(), dis.readInt(), timeStep.getTimeUnit());
        effectiveFeatureDerivationWindow = new Tuples.FDW(dis.readInt(), dis.readInt(), timeStep.getTimeUnit());
        forecastWindow = Tuple.create(dis.readInt(), dis.readInt());
        dateFormat = dis.readString();
        isMultiseriesModel = dis.readBoolean();
        dateIndex = dis.readInt();
        isRowBased = dis.readBoolean();
        useFEAR = dis.readBoolean();

        if (useFEAR) {
            fear_pipeline = PipelineUtils.initializeFromBinary(dis, dateFormat, featureDerivationWindow,
                    effectiveFeatureDerivationWindow, timeStep);
        } else {
            fear_pipeline = null;
        }
    }
}

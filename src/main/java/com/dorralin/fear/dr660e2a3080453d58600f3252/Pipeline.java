/*
 * Builds feature values for scoring rows by replaying time-ordered history through a feature
 * execution graph. compute walks the history ends in ascending order and feeds history rows into
 * the graph until each end is reached. It then reads features for that end's rows to score and
 * passes them to per-feature tuners, which write them into those rows. execute may run compute a
 * second time for month-end features.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Straight forward implementation of feature generation.
 * It iterates over training data capable to produce history
 * First, it updates feature based on history row by row.
 * It stops when reaches or exceeds the output row.
 * Then it claims observations from feature graph
 */
public class Pipeline implements Serializable {
  private static final long serialVersionUID = 1L;

  private Tuple<Integer, Integer> fdw;
  private Tuples.TimeDelta timeStep;
  private FeatureExecutionGraph featureExecutionGraph;
  private DataStructureMetaInfo outMetaInfo;
  private Set<String> endOfMonthFeatures;
  private boolean hasCrossSeries;

  public Pipeline(Tuple<Integer, Integer> fdw, Tuples.TimeDelta timeStep, FeatureExecutionGraph graph,
                  DataStructureMetaInfo outputInfo, Set<String> endOfMonthFeatures, boolean hasCrossSeries) {
    this.hasCrossSeries = hasCrossSeries;
    this.fdw = fdw;
    this.timeStep = timeStep;
    this.featureExecutionGraph = graph;
    this.outMetaInfo = outputInfo;
    this.endOfMonthFeatures = endOfMonthFeatures;
  }

  public FeatureExecutionGraph getFeatureExecutionGraph() {
    return featureExecutionGraph;
  }

  public DataStructureMetaInfo getOutMetaInfo() {
    return outMetaInfo;
  }

  /**
   * The first pass covers every filled feature on the graph returned by copy(). For monthly or
   * quarterly steps, a second pass uses limitTo to evaluate only the end-of-month features, with
   * month-end history ends, and calls their tuners again on the same rows.
   */
  public void execute(HistoryDataHolder dataProvider) {
    Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFillings = outMetaInfo.getFeatureFillings();
    compute(featureExecutionGraph.copy(), featureFillings, dataProvider, timeStep, false);
    if (!endOfMonthFeatures.isEmpty() &&
            (timeStep.getTimeUnit() == DRTimeUnit.MONTH || timeStep.getTimeUnit() == DRTimeUnit.QUARTER)) {
      Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featuresToFix = new HashMap<>();
      // Each end-of-month name is looked up in the full fillings map, so the second pass reuses
      // the first pass's tuner.
      for (String f : endOfMonthFeatures) {
        featuresToFix.put(f, featureFillings.get(f));
      }
      compute(featureExecutionGraph.limitTo(endOfMonthFeatures), featuresToFix, dataProvider, timeStep, true);
    }
  }

  public static void compute(FeatureExecutionGraph graph,
                             Map<String, DataStructureMetaInfo.FeatureToBaseDataStructureTuner> featureFilling,
                             HistoryDataHolder dataProvider,
                             Tuples.TimeDelta timeStep,
                             boolean handleEndOfMonth) {
    TreeMap<Long, List<BaseDataStructure>> timestampToHistory = dataProvider.getDateToOriginRow();
    TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToRowsToScore = dataProvider.getHistoryEndToRowsToScore();
    // historyIndex and windowEnd carry over between history ends, so each history row reaches
    // graph.update at most once and in timestamp order. This relies on the ends being visited in
    // ascending order.
    int historyIndex = 0;
    long windowEnd = Long.MIN_VALUE;
    List<Map.Entry<Long, List<BaseDataStructure>>> timestampToHistoryList = new ArrayList<>(timestampToHistory.entrySet());
    Set<Long> outputMask = new HashSet<>();
    for(Map.Entry<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToOutputRow : historyEndToRowsToScore.entrySet()) {
      long historyEnd = historyEndToOutputRow.getKey();
      if (handleEndOfMonth && (timeStep.getTimeUnit() == DRTimeUnit.MONTH || timeStep.getTimeUnit() == DRTimeUnit.QUARTER)) {
        historyEnd = TimeUtils.pushToTheEndOfMonth(historyEnd);
      }
      // Feeds every history timestamp up to and including historyEnd. Example: with history at 1,
      // 2, 3, 5 and history ends 2 and 4, the first end feeds 1 and 2 (mask {2}) and the second
      // feeds only 3 (mask {2, 3}).
      while(historyIndex < timestampToHistoryList.size() && timestampToHistoryList.get(historyIndex).getKey() <= historyEnd) {
        Map.Entry<Long, List<BaseDataStructure>> historyEntry = timestampToHistoryList.get(historyIndex);
        windowEnd = historyEntry.getKey();
        List<BaseDataStructure> rows = historyEntry.getValue();
        graph.update(rows, outputMask);
        historyIndex++;
      }
      // windowEnd stays Long.MIN_VALUE until a row is fed, so nothing is masked before that. A
      // later end that feeds nothing re-adds the same windowEnd, which the set ignores.
      if (windowEnd > Long.MIN_VALUE) {
        outputMask.add(windowEnd);
      }
      for(Tuples.RowToScoreToOriginRow outputToOrigin : historyEndToOutputRow.getValue()) {
        // Features are read for each row to score, but only for names that have a filling.
        Map<String, Feature> features = graph.get(outputToOrigin, featureFilling.keySet(), outputMask);
        for (String f : featureFilling.keySet()) {
          featureFilling.get(f).setUpBaseDataStructure(features.get(f), outputToOrigin.getRowToScore());
        }
      }
    }
  }

  public boolean hasCrossSeries() {
    return hasCrossSeries;
  }
}

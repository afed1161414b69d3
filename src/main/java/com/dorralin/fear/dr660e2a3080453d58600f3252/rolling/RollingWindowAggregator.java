/*
 * Keeps one rolling-window statistic per key, where a key joins the series id (in multiseries
 * mode) with a season value taken from each row's timestamp. push takes rows one at a time. It may
 * drop or blank rows outside the common events, and it creates a key's statistic the first time
 * that key appears, back-filling it with placeholder rows for every timestamp already in that
 * series' window. It then feeds the real row to its own key and a placeholder to every other key
 * of the series, and trims old entries. The per-series timestamp list and every statistic of that
 * series grow and shrink together, one entry per window position. execute looks up the row's key
 * and falls back to the unfilled prototype.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.CommonEvent;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.common.dr660e2a3080453d58600f3252.time.TimeUtils;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RollingWindowAggregator implements HistoryAggregator, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Prototype statistic: push only copies it for new keys and never adds rows to it, so execute
   * sees it empty when a key is unknown.
   */
  private final RollingBasedFeature originRollingStats;
  /**
   * Statistic per key produced by getKey.
   */
  private final Map<String, RollingBasedFeature> seasonToRollingStats;
  /**
   * Keys seen per series id; every row of a series ticks all of them so their windows stay the
   * same length as the timestamp index.
   */
  private final Map<String, Set<String>> seriesToKeys;
  private final RollingAggregatorInfo info;
  /**
   * Per series, the timestamps of the rows now in the window, in push order, oldest first.
   */
  private final Map<String, LinkedList<Long>> seriesTimestampIndexes;

  public RollingWindowAggregator(RollingBasedFeature originRollingStats, RollingAggregatorInfo info) {
    this.info=info;
    this.originRollingStats = originRollingStats;
    this.seasonToRollingStats = new HashMap<>();
    this.seriesTimestampIndexes = new HashMap<>();
    this.seriesToKeys = new HashMap<>();
  }

  @Override
  public String[] getAggregates() {
    return this.info.getAggregates();
  }

  @Override
  public String[] getExecutionFeatures() {
    return this.info.getExecutionFeatures();
  }

  @Override
  public void push(FeatureSource features) {
    DateFeature date = features.getTimestamp();
    long timestamp = date.getMilliseconds();
    // In single-series mode every row shares the empty series id, so one timestamp index serves
    // all keys.
    String seriesId = this.info.isMultiseries() ? features.getSeriesId().getStringValue() : "";
    String key = getKey(features);
    List<CommonEvent> commonEvents = this.getCommonEvents();

    boolean isCommonEvent = date.belongsTo(commonEvents);

    // When both options are set, this check runs first, so an uncommon row is dropped rather than
    // blanked.
    if (this.info.removeUncommonEvents() && !isCommonEvent) {
      // drop rows which timestamp does not belongs to any
      // common events sequence
      return;
    }
    if (this.info.excludeUncommonEvents() && !isCommonEvent) {
      // just skip rows which timestamp does not belongs to any
      // common events sequence
      // assign them as missed
      for (String f : features.getFeatureNames()) {
        // The date and series id columns are kept so the row still has a position and a key; every
        // other feature is blanked and counts as missing.
        if (!f.equals(this.info.getDateFeature()) && !f.equals(this.info.getSeriesIdFeature())) {
          features.get(f).reset();
        }
      }
    }

    // The result of reset is the placeholder row fed to other keys and used for back-filling new
    // keys.
    FeatureSource resetedFeatures = features.reset();

    if (!this.seriesToKeys.containsKey(seriesId)) {
      this.seriesToKeys.put(seriesId, new HashSet<>());
    }

    if (!this.seriesTimestampIndexes.containsKey(seriesId)) {
      this.seriesTimestampIndexes.put(seriesId, new LinkedList<>());
    }

    if (!this.seasonToRollingStats.containsKey(key)) {
      // We add new season so we need catchup process
      RollingBasedFeature stats = this.originRollingStats.copy();
      // Example: if the series index holds 3 timestamps, the new key gets 3 placeholders, and the
      // add in the loop below brings it to 4, the same as the index once the current timestamp is
      // appended.
      for (int i = 0; i < this.seriesTimestampIndexes.get(seriesId).size(); i++) {
        stats.add(resetedFeatures);
      }

      this.seasonToRollingStats.put(key, stats);
    }

    // keep list of keys before we cut by season
    this.seriesToKeys.get(seriesId).add(key);
    // Add timestamp to timestamps indexes
    this.seriesTimestampIndexes.get(seriesId).add(timestamp);

    // Only the row's own key gets the real values; sibling keys get the placeholder so every
    // window of the series advances by one.
    for (String k : this.seriesToKeys.get(seriesId)) {
      FeatureSource featuresToPush = features;
      if (!k.equals(key)) {
        featuresToPush = resetedFeatures;
      }

      // Tick stats for the next season
      this.seasonToRollingStats.get(k).add(featuresToPush);
    }

    // se should cut left boundary. tick all seasons
    cutLeftBoundary(seriesId);
  }

  /**
   * Trims the oldest positions of one series from the timestamp index and from every statistic of
   * that series in the same step, keeping their lengths equal.
   */
  private void cutLeftBoundary(String seriesId) {
    LinkedList<Long> timestampIndex = this.seriesTimestampIndexes.get(seriesId);
    // With ROW units the window size counts rows and a negative size disables trimming; for
    // example, with size 5 the sixth row removes the oldest entry, and size 0 empties the window
    // after each push.
    if (this.info.getTimeUnit().equals(DRTimeUnit.ROW)) {
      // Special case for row time unit
      while (this.info.getWindowSize() >= 0 && timestampIndex.size() > this.info.getWindowSize()) {
        for (String k : this.seriesToKeys.get(seriesId)) {
          this.seasonToRollingStats.get(k).removeFirst();
        }

        this.seriesTimestampIndexes.get(seriesId).removeFirst();
      }
    } else {
      // The newest pushed timestamp is the right edge; the left edge is found by stepping the
      // window size back in the configured time unit.
      long windowEnd = timestampIndex.getLast();
      long fearExtractorWindowStart =
          TimeUtils.find_with_fixed_step(
              windowEnd, this.info.getWindowSize(), this.info.getTimeUnit(), false);
      // When the window size is not 0 both starts are equal, so the halfway point computed below
      // is simply the plain window start.
      long fearAdjustedExtractorWindowStart =
          this.info.getWindowSize() == 0
              ? TimeUtils.find_with_fixed_step(windowEnd, 1, this.info.getTimeUnit(), false)
              : fearExtractorWindowStart;

      // The boundary lies halfway between the plain window start and the adjusted one;
      // with a window size of 0 the adjusted start is one step back.
      long validStart =
          (long)
              (fearExtractorWindowStart
                  + ((double) (fearAdjustedExtractorWindowStart - fearExtractorWindowStart)) / 2);

      // A negative window size keeps every timestamp in time-based windows too.
      if (this.info.getWindowSize() < 0) validStart = Long.MIN_VALUE;

      // Entries at or before validStart are removed, so the window is open on the left; the loop
      // stops at the first newer timestamp, so it relies on rows arriving in time order.
      while (!timestampIndex.isEmpty() && timestampIndex.getFirst() <= validStart) {
        for (String k : this.seriesToKeys.get(seriesId)) {
          this.seasonToRollingStats.get(k).removeFirst();
        }

        this.seriesTimestampIndexes.get(seriesId).removeFirst();
      }
    }
  }

  /**
   * Rows whose key was never pushed are computed against the empty prototype rather than failing.
   */
  @Override
  public Feature execute(
      ExecutionParams params, FeatureSource features, Set<Long> ignoreMask) {
    String key = getKey(features);
    RollingBasedFeature stats = this.seasonToRollingStats.getOrDefault(key, this.originRollingStats);

    return stats.execute(params, features, ignoreMask);
  }

  /**
   * Matches the configured season name without regard to case and returns the date part as text;
   * any other name throws UnsupportedOperationException.
   */
  private String getSeasonValue(DateFeature date) {
    if (this.info.getSeason().equalsIgnoreCase("weekday")) {
      return date.getDayOfWeek() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("year")) {
      return date.getYear() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("month")) {
      return date.getMonth() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("hour")) {
      return date.getHourOfDay() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("minute")) {
      return date.getMinute() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("second")) {
      return date.getSecond() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("dayofyear")) {
      return date.getDayOfYear() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("weekofyear")) {
      return date.getWeek() + "";
    } else if (this.info.getSeason().equalsIgnoreCase("quarter")) {
      return date.getQuater() + "";
    }

    throw new UnsupportedOperationException(
        "Not supported season [" + this.info.getSeason() + "].");
  }

  /**
   * Examples: multiseries with series "A" and a season value of 3 gives "A_3"; multiseries without
   * a season gives "A"; a season alone gives "3"; neither gives the empty key.
   */
  private String getKey(FeatureSource features) {
    // TODO This could be imporved if it will be cached on sample level.
    String key = "";
    if (this.info.isMultiseries()) {
      key += features.getSeriesId().getStringValue();
    }

    if (this.info.isMultiseries() && this.info.getSeason() != null) {
      key += "_";
    }

    if (this.info.getSeason() != null) {
      key += getSeasonValue(features.getTimestamp());
    }

    return key;
  }

  /**
   * Only the list stored under "default" is consulted.
   */
  private List<CommonEvent> getCommonEvents() {
    return this.info.getCommonEvents().get("default");
  }

  /**
   * Prints each key as key[first, last] -> statistic, joined by commas, with the empty key shown
   * as DEFAULT; the order follows HashMap iteration and is not fixed.
   */
  @Override
  public String toString() {
    if (this.seasonToRollingStats.isEmpty()) {
      return "<EMPTY>";
    }

    StringBuilder sb = new StringBuilder();
    int counter = 0;
    for (String key : this.seasonToRollingStats.keySet()) {
      if (counter > 0) {
        sb.append(",");
      }

      String seriesId = getSeriesId(key);

      if (key.isEmpty()) {
        sb.append("DEFAULT");
      } else {
        sb.append(key);
      }
      // The timestamp index belongs to the series, so every season key of the same series shows
      // the same date range.
      LinkedList<Long> timestamps = this.seriesTimestampIndexes.get(seriesId);
      RollingBasedFeature dataAggregator = this.seasonToRollingStats.get(key);

      if (!timestamps.isEmpty()) {
        String startDate = TimeUtils.toFormat(timestamps.getFirst(), this.info.getDateFormat());
        String endDate = TimeUtils.toFormat(timestamps.getLast(), this.info.getDateFormat());

        sb.append("[").append(startDate).append(", ").append(endDate).append("]");
      } else {
        sb.append("[-1, -1]");
      }

      sb.append(" -> ").append(dataAggregator);

      counter++;
    }

    return sb.toString();
  }

  /**
   * Reverses getKey so toString can find the series' timestamp index from a statistic's key.
   */
  private String getSeriesId(String key) {
    if (this.info.isMultiseries() && this.info.getSeason() != null) {
      // the series id comes before the last separator, the season value after it
      return key.substring(0, key.lastIndexOf('_'));
    } else if (this.info.isMultiseries()) {
      return key;
    }

    return "";
  }
}

/*
 * Collects rows to score together with the origin rows they came from, indexed by history end
 * timestamp. It also links historical rows back to origin rows both by row id and by timestamp.
 * The TreeMaps iterate timestamps in ascending order, and the getters return the live collections.
 */
package com.dorralin.fear;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.tuples.Tuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HistoryDataHolder implements Serializable {
  private static final long serialVersionUID = 1L;
  private final List<BaseDataStructure> rowsToScore = new ArrayList<>();
  private final Map<String, BaseDataStructure> historicalToOrigin = new HashMap<>();
  private final TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToRowsToScore =
      new TreeMap<>();
  private final TreeMap<Long, List<BaseDataStructure>> dateToOriginRow = new TreeMap<>();

  public void add(final BaseDataStructure originRow, final BaseDataStructure rowToScore) {
    rowsToScore.add(rowToScore);
    // Creates the bucket the first time a timestamp is seen, then appends, so rows sharing a
    // history end keep their insertion order.
    historyEndToRowsToScore.putIfAbsent(rowToScore.history_end_timestamp, new ArrayList<>());
    historyEndToRowsToScore
        .get(rowToScore.history_end_timestamp)
        .add(new Tuples.RowToScoreToOriginRow(rowToScore, originRow));
  }

  public void bindHistoricalToOrigin(
      final BaseDataStructure historicalRow, final BaseDataStructure originRow) {
    dateToOriginRow.putIfAbsent(historicalRow.timestamp, new ArrayList<>());
    dateToOriginRow.get(historicalRow.timestamp).add(originRow);
    // A repeated id replaces the earlier origin row in this map, while the timestamp bucket keeps
    // both entries.
    historicalToOrigin.put(historicalRow.id(), originRow);
  }

  public List<BaseDataStructure> getRowsToScore() {
    return rowsToScore;
  }

  public BaseDataStructure getOriginRow(BaseDataStructure row) {
    return historicalToOrigin.get(row.id());
  }

  public TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> getHistoryEndToRowsToScore() {
    return historyEndToRowsToScore;
  }

  public TreeMap<Long, List<BaseDataStructure>> getDateToOriginRow() {
    return dateToOriginRow;
  }
}

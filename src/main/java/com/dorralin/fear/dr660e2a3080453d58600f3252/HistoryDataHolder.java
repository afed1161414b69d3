/*
 * Indexes rows for scoring. Rows to score are kept in insertion order and grouped with their
 * origin row by history end timestamp, while historical rows are linked to origin rows both by id
 * and, in a map ordered by timestamp, by their timestamp.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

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
    /**
     * TreeMaps, so callers iterate keys in ascending timestamp order.
     */
    private final TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> historyEndToRowsToScore = new TreeMap<>();
    private final TreeMap<Long, List<BaseDataStructure>> dateToOriginRow = new TreeMap<>();

    /**
     * Appends rowToScore and files it with originRow under its history end timestamp; rows sharing
     * a timestamp accumulate in one list.
     */
    public void add(BaseDataStructure originRow, BaseDataStructure rowToScore) {
        this.rowsToScore.add(rowToScore);
        this.historyEndToRowsToScore.putIfAbsent(rowToScore.history_end_timestamp, new ArrayList<>());
        this.historyEndToRowsToScore.get(rowToScore.history_end_timestamp).add(
            new Tuples.RowToScoreToOriginRow(rowToScore, originRow)
        );
    }

    /**
     * A repeated historical id overwrites the id lookup but adds another entry to the timestamp
     * list.
     */
    public void bindHistoricalToOrigin(BaseDataStructure historicalRow, BaseDataStructure originRow) {
        this.dateToOriginRow.putIfAbsent(historicalRow.timestamp, new ArrayList<>());
        this.dateToOriginRow.get(historicalRow.timestamp).add(originRow);
        this.historicalToOrigin.put(historicalRow.id(), originRow);
    }

    /**
     * These getters return the live collections, so changes made by a caller alter this holder.
     */
    public List<BaseDataStructure> getRowsToScore() {
        return this.rowsToScore;
    }

    /**
     * Returns null when the row's id was never bound.
     */
    public BaseDataStructure getOriginRow(BaseDataStructure row) {
        return this.historicalToOrigin.get(row.id());
    }

    public TreeMap<Long, List<Tuples.RowToScoreToOriginRow>> getHistoryEndToRowsToScore() {
        return this.historyEndToRowsToScore;
    }

    public TreeMap<Long, List<BaseDataStructure>> getDateToOriginRow() {
        return this.dateToOriginRow;
    }
}

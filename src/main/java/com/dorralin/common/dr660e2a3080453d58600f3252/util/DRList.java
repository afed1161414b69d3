package com.dorralin.common.dr660e2a3080453d58600f3252.util;

import java.util.List;

/**
 * A List that also offers position and order helpers; the index lists use Long values, and each is
 * treated as an int position.
 */
public interface DRList<E> extends List<E> {

    /**
     * Throws when the list is empty in the ArrayList-backed implementation.
     */
    E first();

    E last();

    E max();

    E min();

    DRList<E> getFromStart(int amount);
    
    /**
     * The ArrayList-backed implementation returns the tail in reverse order, last element first.
     */
    DRList<E> getFromEnd(int amount);
    
    /**
     * Replaces values in current List with given new Data from the beginning.
     * Passed list can be smaller or equal in size of current List.
     * 
     * @param newData List to copy
     */
    void replaceFromStartWith(DRList<E> newData);

    /**
     * Replace values in given positions in current List with given new Data.
     *
     * @param indexes indexes where to replace values
     * @param newData values for replacement
     */
    void replaceByIndex(DRList<Long> indexes, DRList<E> newData);

    /**
     * Retrieved entities from the List by given indexes.
     * Treated like array
     *
     * @param indexes segment of indexes
     * @return List with retrieved items
     */
    DRList<E> getByIndex(DRList<Long> indexes);

}

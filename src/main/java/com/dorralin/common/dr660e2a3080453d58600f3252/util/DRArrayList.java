/*
 * Extends ArrayList with the DRList helpers: access to either end, max and min that pass over
 * nulls, copies of leading or trailing runs, and reads and writes at positions given as a list of
 * Long. Each copying method returns a new DRArrayList, so adding to or removing from a copy does
 * not change this list. The write methods only call set, so they change elements in place and
 * never resize the list.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class DRArrayList<T extends Comparable<? super T> > extends ArrayList<T> implements DRList<T>  {

    private static final long serialVersionUID = 1L;

    /**
     * Orders nulls by sign: with 1 a null sorts below any value, and with -1 it sorts above any
     * value. This way max and min both pass over nulls and return null only when every element is
     * null. Two non-null values always use their natural compareTo, whatever the sign.
     */
    private class DRComparator implements Comparator<T> {

        private int sign;

        DRComparator(int sign) {
            this.sign = sign;
        }

        @Override
        public int compare(T o1, T o2) {
            if (o1 == null || o2 == null) {
                // nulls are ordered to one end, depending on sign
                if (o1 == null && o2 != null) {
                    return -1 * sign;
                }
                else {
                    return 1 * sign;
                }
            }
            return o1.compareTo(o2);
        }
    }

    public DRArrayList() {
        super();
    }

    public DRArrayList(Collection<? extends T> c) {
        super(c);
    }

    public  DRArrayList(int size) {
        super(size);
    }

    @Override
    public T last() {
        return get(this.size() - 1);
    }

    @Override
    public T first() {
        return get(0);
    }

    @Override
    public T max() {
        return (T) Collections.max(this, new DRComparator(1));
    }

    @Override
    public T min() {
        return (T) Collections.min(this, new DRComparator(-1));
    }

    @Override
    public DRList<T> getFromStart(int amount) {
        return new DRArrayList<T>(subList(0, Math.min(this.size(), amount)));
    }

    @Override
    public DRList<T> getFromEnd(int amount) {
        DRList<T> result = new DRArrayList<T>(Math.min(amount, this.size()));

        ListIterator<T> iterator = this.listIterator(this.size());
        while (iterator.hasPrevious() && result.size() < amount) {
            T t = iterator.previous();
            result.add(t);
            // An amount of zero stops the loop before the first add, so an empty list is returned.
            if (result.size() == amount) {
                break;
            }
        }

        return result;
    }

    @Override
    public void replaceFromStartWith(DRList<T> newData) {
        int index = 0;
        for (T t : newData) {
            this.set(index, t);
            index++;
        }
    }

    @Override
    public void replaceByIndex(DRList<Long> indexes, DRList<T> newData) {

        if (indexes.size() != newData.size()) {
            throw new IllegalArgumentException("indexes.size != newData.size");
        }

        int newDataindex = 0;
        // Indexes and values pair up by position, and a repeated index keeps the value written
        // last; intValue() narrows each Long to an int position.
        for (Long index : indexes) {
            this.set(index.intValue(), newData.get(newDataindex));
            newDataindex++;
        }
    }

    @Override
    public DRList<T> getByIndex(DRList<Long> indexes) {
        DRList<T> result = new DRArrayList<T>(indexes.size());

        for (Long index : indexes) {
            result.add(this.get(index.intValue()));
        }

        return result;
    }

    @Override
    public String toString() {
        return "";
    }
}

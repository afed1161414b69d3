package com.dorralin.common.dr660e2a3080453d58600f3252.tuple;

import java.io.Serializable;

/**
 * An immutable pair; subclasses in fear's Tuples give the two items their own names.
 */
public class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Final fixes only which objects are held; the items themselves can still change.
     */
    private final A firstItem;
    private final B secondItem;

    public Tuple(A firstItem, B secondItem) {
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    /**
     * Lets the type arguments be inferred from the two items.
     */
    public static <A, B> Tuple<A, B> create(A firstItem, B secondItem) {
        return new Tuple<>(firstItem, secondItem);
    }

    public A getFirstItem() {
        return firstItem;
    }

    public B getSecondItem() {
        return secondItem;
    }
}

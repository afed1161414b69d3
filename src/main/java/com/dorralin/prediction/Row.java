package com.dorralin.prediction;

import java.io.Serializable;

/**
 * Positional feature row: d holds the double predictors and s the string predictors, each in the
 * model's predictor order.
 */
public class Row implements Serializable {
    /**
     * Public, mutable fields that are serialized together with the row.
     */
    public double[] d;
    public String[] s;
}

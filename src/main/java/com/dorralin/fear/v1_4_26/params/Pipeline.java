package com.dorralin.fear.v1_4_26.params;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pipeline object describes transformations which should be operated on the incoming data.
 *
 */
public class Pipeline implements Serializable {
    public MetaData metadata;
    @SerializedName(value = "processed_columns")
    public Transform[] processedColumns;
    @SerializedName(value = "post_processed_columns")
    public Transform[] postProcessedColumns;
    public Tasklist[] taskplans;

    public MetaData getMetadata() {
        return metadata;
    }
}

/*
 * Groups the pipeline's metadata with its processed columns, post-processed columns and task
 * plans, using Gson field names.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import com.google.gson.annotations.SerializedName;

public class Pipeline {

    public MetaData metadata;

    @SerializedName("processed_columns")
    public Transform[] processedColumns;

    @SerializedName("post_processed_columns")
    public Transform[] postProcessedColumns;

    public Tasklist[] taskplans;

    public MetaData getMetadata() {
        return metadata;
    }
}

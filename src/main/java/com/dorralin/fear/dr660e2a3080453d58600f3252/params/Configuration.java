/*
 * Groups the settings of a run: input and output structure, type conversions, datetime formats per
 * column, transforms, universe columns and the pipeline.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DataStructureMetaInfo;

import java.util.Map;

public class Configuration {

    public DataStructureMetaInfo inputStructure;

    public Map<String, String> typeConversions;

    public Map<String, String> datetimeFormats;

    public DRTransform[] transforms;

    public String[] universeColumns;

    public Pipeline fearPipeline;

    public DataStructureMetaInfo outputStructure;
}

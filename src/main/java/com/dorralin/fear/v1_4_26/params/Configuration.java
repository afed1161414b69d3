/*
 * Carries the runtime engine's settings as public serializable fields. These cover input and
 * output structure descriptions, type and datetime conversion maps, two mode flags, DRTransform
 * entries, universe column names and the Pipeline to run. There is no behaviour, only data.
 */
package com.dorralin.fear.v1_4_26.params;

import com.dorralin.fear.v1_4_26.feature.DataStructureMetaInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * User specified configuration of FDW runtime engine.
 *
 */
public class Configuration implements Serializable {
    public DataStructureMetaInfo inputStructure;
    public Map<String, String> typeConversions;
    public Map<String, String> datetimeFormats;
    public boolean isUnsupervised;
    public boolean isTraditionalTimeSeries;
    public DRTransform[] transforms;
    public String[] universeColumns;
    public Pipeline fearPipeline;
    public DataStructureMetaInfo outputStructure;
}

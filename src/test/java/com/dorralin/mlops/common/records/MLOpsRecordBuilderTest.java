package com.dorralin.mlops.common.records;

import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.enums.DataFormat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MLOpsRecordBuilderTest {

    @Test
    void predictionRowsAreSplitByRowsPerMessage() throws Exception {
        Map<String, List<Object>> features = Collections.singletonMap("x", Arrays.asList(0, 1, 2, 3, 4));
        MLOpsPredictionsData data = new MLOpsPredictionsData().setFeatures(features)
                .setPredictions(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0))
                .setAssociationIds(Arrays.asList("a", "b", "c", "d", "e"));
        MLOpsRecordBuilder builder = new MLOpsRecordBuilder(DataFormat.JSON);

        List<Record> records = new ArrayList<>(builder.buildPredictionDataRecord(data, 2));
        assertEquals(3, records.size());
        JsonObject last = JsonParser.parseString((String) records.get(2).getData()).getAsJsonObject();
        assertEquals("[4]", last.getAsJsonObject("features").get("x").toString());
        assertEquals("[4.0]", last.get("predictions").toString());
        assertEquals("[\"e\"]", last.get("associationIds").toString());
        JsonObject first = JsonParser.parseString((String) records.get(0).getData()).getAsJsonObject();
        assertEquals("[0.0,1.0]", first.get("predictions").toString());

        // -1 (no limit) and 0 both keep all rows in one record.
        assertEquals(1, builder.buildPredictionDataRecord(data, -1).size());
        assertEquals(1, builder.buildPredictionDataRecord(data, 0).size());
    }
}

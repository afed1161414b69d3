package com.dorralin.mlops;

import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MLOpsTest {
    @TempDir
    Path dir;

    @Test
    void syncReportingSpoolsPredictionsAndDeploymentStats() throws Exception {
        MLOps mlops = filesystemMLOps();
        mlops.setSyncReporting();
        mlops.init();
        reportClassification(mlops);

        // Sync reporting has written both records before shutdown.
        assertClassificationRecords(spooledRecords());
        mlops.shutdown();
    }

    @Test
    void asyncReportingDeliversOnShutdown() throws Exception {
        MLOps mlops = filesystemMLOps();
        mlops.setConfig("MLOPS_ASYNC_REPORTING", "true");
        mlops.setConfig("MLOPS_REPORT_QUEUE_MAX_SIZE", "1048576");
        mlops.init();
        reportClassification(mlops);
        mlops.shutdown();

        assertClassificationRecords(spooledRecords());
    }

    @Test
    void nanPredictionsAreDroppedAndReportedAsEvent() throws Exception {
        MLOps mlops = filesystemMLOps();
        mlops.init();
        mlops.reportPredictionsData(new MLOpsPredictionsData()
                .setFeatures(rows(row("x", 1, "f", Double.NaN), row("x", 2, "f", 0.5), row("x", 3, "f", 0.7)))
                .setPredictions(Arrays.asList(1.5, Double.NaN, null)));
        mlops.shutdown();

        Map<String, JsonObject> records = spooledRecords();
        JsonObject event = records.get("event").getAsJsonObject("data");
        assertEquals("externalNaNPredictions", event.get("eventType").getAsString());
        assertEquals("External NaN Predictions for indices: 1, 2", event.get("message").getAsString());
        assertEquals(2, event.getAsJsonObject("data").get("count").getAsInt());
        assertEquals("model-1", event.getAsJsonObject("data").get("modelId").getAsString());

        JsonObject predictions = records.get("predictions_data").getAsJsonObject("data");
        assertEquals("[1.5]", predictions.get("predictions").toString());
        assertEquals("[1]", predictions.getAsJsonObject("features").get("x").toString());
        // A NaN feature value is written as null, keeping the line valid JSON.
        assertEquals("[null]", predictions.getAsJsonObject("features").get("f").toString());
    }

    @Test
    void settingsComeFromMlopsKeysAndByteArrayIsFramed() throws Exception {
        MLOps mlops = new MLOps();
        Path spool = dir.resolve("made/by/spooler");
        mlops.setConfig("MLOPS_DEPLOYMENT_ID", "dep-2");
        mlops.setConfig("MLOPS_SPOOLER_TYPE", "filesystem");
        mlops.setConfig("MLOPS_FILESYSTEM_DIRECTORY", spool.toString());
        mlops.setConfig("MLOPS_SPOOLER_DATA_FORMAT", "BYTE_ARRAY");
        mlops.init();
        mlops.reportDeploymentStats(7, 1.0);
        mlops.shutdown();

        Path file;
        try (Stream<Path> files = Files.list(spool)) {
            file = files.filter(p -> p.toString().endsWith(".bin")).findFirst().get();
        }
        byte[] bytes = Files.readAllBytes(file);
        int headerEnd = indexOf(bytes, (byte) '\n');
        JsonObject header = strict(new String(bytes, 0, headerEnd, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("dep-2", header.get("deploymentId").getAsString());
        int dataLen = header.get("dataLen").getAsInt();
        assertEquals(headerEnd + 1 + dataLen + 1, bytes.length);
        JsonObject data = strict(new String(bytes, headerEnd + 1, dataLen, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(7, data.get("numPredictions").getAsInt());
    }

    @Test
    void reportingNeedsInitAndInitNeedsDeploymentAndSpooler() throws Exception {
        MLOps mlops = new MLOps();
        assertThrows(DRApiException.class, () -> mlops.reportDeploymentStats(1, 1.0));
        mlops.setFilesystemSpooler(dir.toString());
        assertThrows(DRApiException.class, mlops::init);
        mlops.setDeploymentId("dep-1");
        mlops.setConfig("MLOPS_SPOOLER_TYPE", null);
        assertThrows(DRApiException.class, mlops::init);
        // The agent side is left out of this build.
        assertFalse(MLOps.agentIsAvailable());
    }

    private MLOps filesystemMLOps() {
        MLOps mlops = new MLOps();
        mlops.setDeploymentId("dep-1");
        mlops.setModelId("model-1");
        mlops.setFilesystemSpooler(dir.toString());
        return mlops;
    }

    private static void reportClassification(MLOps mlops) throws Exception {
        List<Object> predictions = Arrays.asList(row("yes", 0.8, "no", 0.2), row("yes", 0.1, "no", 0.9));
        mlops.reportPredictionsData(new MLOpsPredictionsData()
                .setFeatures(rows(row("age", 30, "city", "Oslo"), row("age", 41, "city", "Rome")))
                .setPredictions(predictions));
        mlops.reportDeploymentStats(2, 3.5);
    }

    private static void assertClassificationRecords(Map<String, JsonObject> records) {
        JsonObject predictions = records.get("predictions_data");
        assertEquals("dep-1", predictions.get("deploymentId").getAsString());
        assertEquals("model-1", predictions.get("modelId").getAsString());
        JsonObject data = predictions.getAsJsonObject("data");
        assertEquals("[30,41]", data.getAsJsonObject("features").get("age").toString());
        assertEquals("[\"Oslo\",\"Rome\"]", data.getAsJsonObject("features").get("city").toString());
        assertEquals("[\"yes\",\"no\"]", data.get("classNames").toString());
        assertEquals("[[0.8,0.2],[0.1,0.9]]", data.get("predictions").toString());

        JsonObject stats = records.get("deployment_stats").getAsJsonObject("data");
        assertEquals(2, stats.get("numPredictions").getAsInt());
        assertEquals(3.5, stats.get("predictionTimeMs").getAsDouble());
    }

    /** The JSON records of the spool directory by type; each line must be strict JSON. */
    private Map<String, JsonObject> spooledRecords() throws IOException {
        Map<String, JsonObject> records = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".jsonl")).collect(Collectors.toList())) {
                for (String line : Files.readAllLines(file)) {
                    JsonObject record = strict(line).getAsJsonObject();
                    records.put(record.get("type").getAsString(), record);
                }
            }
        }
        return records;
    }

    private static JsonElement strict(String json) {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setStrictness(Strictness.STRICT);
        return JsonParser.parseReader(reader);
    }

    private static int indexOf(byte[] bytes, byte b) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, Object> row(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(k1, v1);
        row.put(k2, v2);
        return row;
    }

    @SafeVarargs
    private static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }
}

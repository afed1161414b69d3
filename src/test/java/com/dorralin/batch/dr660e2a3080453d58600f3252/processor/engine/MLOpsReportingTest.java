package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxy;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops.MLOpsProxyBuilder;
import com.dorralin.prediction.IRegressionPredictor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Scored chunks reach the spool directory the way the batch engine hands them on: adapter, then
 * LoggingCallback with the proxy that MLOpsProxyBuilder made. The predictor is a test double, as no
 * model of this program predicts NaN (BatchProcessorTest spools the bundled model's predictions).
 */
class MLOpsReportingTest {
    @TempDir
    Path dir;

    @Test
    void nanRegressionPredictionBecomesEventWithAsyncReporting() throws Exception {
        // The prediction is the age, NaN where the age is missing.
        IRegressionPredictor predictor = predictor(IRegressionPredictor.class,
                row -> row.get("age") == null ? Double.NaN : ((Number) row.get("age")).doubleValue());
        MLOpsProxyBuilder builder = new MLOpsProxyBuilder(predictor).setDeploymentId("dep-2")
                .setFilesystemSpooler(dir.toString());
        // With asynchronous reporting, records may be written late, so the spool is read only
        // after shutdown.
        builder.setConfig("MLOPS_ASYNC_REPORTING", "true").setConfig("MLOPS_REPORT_QUEUE_MAX_SIZE", "1048576");
        MLOpsProxy proxy = builder.init();

        // Index 1 gives a NaN prediction, and index 2 has a NaN feature value in city.
        scoreAndReport(new RegressionAdapter(predictor, "PREDICTION"), proxy,
                       row(25, "Oslo"), row(null, "Rome"), row(33, Double.NaN));
        // Async reporting delivers at the latest on shutdown.
        proxy.shutdown();

        Map<String, JsonObject> records = spooledRecords();
        JsonObject event = records.get("event").getAsJsonObject("data");
        assertEquals("externalNaNPredictions", event.get("eventType").getAsString());
        // Index 1 is the Rome row, the one without an age.
        assertEquals("External NaN Predictions for indices: 1", event.get("message").getAsString());
        assertEquals("dep-2", event.get("deploymentId").getAsString());
        assertEquals(1, event.getAsJsonObject("data").get("count").getAsInt());

        JsonObject data = records.get("predictions_data").getAsJsonObject("data");
        // The NaN row is left out of both predictions and features, which leaves ages [25, 33].
        // The second city is the NaN of row 3.
        assertEquals("[25.0,33.0]", data.get("predictions").toString());
        assertEquals("[25,33]", data.getAsJsonObject("features").get("age").toString());
        // A NaN feature value is written as null, so the line stays valid JSON.
        assertEquals("[\"Oslo\",null]", data.getAsJsonObject("features").get("city").toString());
        // Deployment stats still count all three rows, including the NaN one.
        assertEquals(3, records.get("deployment_stats").getAsJsonObject("data").get("numPredictions").getAsInt());
    }

    private static void scoreAndReport(AbstractAdapter<?> adapter, MLOpsProxy proxy,
                                       LinkedHashMap<String, ?>... rows) {
        ArrayList<LinkedHashMap<String, ?>> input = new ArrayList<>(List.of(rows));
        Message scored = adapter.process(new Message(input, null, 0, 0, true));
        // The consumer after logging does nothing here.
        new LoggingCallback(LoggerFactory.getLogger(MLOpsReportingTest.class), proxy, message -> { })
                .callback(scored);
    }

    private static LinkedHashMap<String, ?> row(Integer age, Object city) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        // A null age stays as a key with a null value. Insertion order fixes the column order.
        row.put("age", age);
        row.put("city", city);
        return row;
    }

    /** A predictor with model id "model-1" whose other answers come from the scoring function. */
    @SuppressWarnings("unchecked")
    private static <T> T predictor(Class<T> type, Function<Map<?, ?>, Object> scoring) {
        // Any call other than getModelId or score with a Map throws, so an unexpected call fails
        // the test.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getModelId":
                    return "model-1";
                case "score":
                    if (args[0] instanceof Map) {
                        return scoring.apply((Map<?, ?>) args[0]);
                    }
                    // fall through
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** The JSON records of the spool directory by type; each line must be strict JSON. */
    private Map<String, JsonObject> spooledRecords() throws IOException {
        Map<String, JsonObject> records = new HashMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Only .jsonl files are read.
            for (Path file : files.filter(p -> p.toString().endsWith(".jsonl")).collect(Collectors.toList())) {
                for (String line : Files.readAllLines(file)) {
                    JsonReader reader = new JsonReader(new StringReader(line));
                    // Strict parsing rejects NaN literals, so any NaN left unconverted fails here.
                    reader.setStrictness(Strictness.STRICT);
                    JsonObject record = JsonParser.parseReader(reader).getAsJsonObject();
                    // One record is kept per type; a later line of the same type replaces an
                    // earlier one.
                    records.put(record.get("type").getAsString(), record);
                }
            }
        }
        return records;
    }
}

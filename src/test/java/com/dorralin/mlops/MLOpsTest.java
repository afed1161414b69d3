/*
 * Drives MLOps through its settings, init, reporting and shutdown, using a filesystem spooler in a
 * temporary directory. The first test reads back the one .bin file written and checks its framing:
 * a JSON header line that gives the payload length, then the payload and a newline. The second
 * test checks the order MLOps requires: reporting fails before init, and init fails without a
 * deployment id or without a spool directory.
 */
package com.dorralin.mlops;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Settings and error paths of MLOps; the reporting job itself is tested through MLOpsProxyBuilder
 * (MLOpsReportingTest).
 */
class MLOpsTest {
    @TempDir
    Path dir;

    @Test
    void settingsComeFromMlopsKeysAndByteArrayIsFramed() throws Exception {
        MLOps mlops = new MLOps();
        // None of these directories exist yet, so the listing below works only if the spooler
        // creates them.
        Path spool = dir.resolve("made/by/spooler");
        mlops.setConfig("MLOPS_DEPLOYMENT_ID", "dep-2");
        mlops.setConfig("MLOPS_FILESYSTEM_DIRECTORY", spool.toString());
        mlops.setConfig("MLOPS_SPOOLER_DATA_FORMAT", "BYTE_ARRAY");
        mlops.init();
        mlops.reportDeploymentStats(7, 1.0);
        // The spool file is read only after shutdown.
        mlops.shutdown();

        // A header line with dataLen, then dataLen payload bytes and a newline.
        Path file;
        try (Stream<Path> files = Files.list(spool)) {
            file = files.filter(p -> p.toString().endsWith(".bin")).findFirst().get();
        }
        byte[] bytes = Files.readAllBytes(file);
        int headerEnd = new String(bytes, StandardCharsets.UTF_8).indexOf('\n');
        JsonObject header = strict(new String(bytes, 0, headerEnd, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("dep-2", header.get("deploymentId").getAsString());
        int dataLen = header.get("dataLen").getAsInt();
        // Total length is the header, its newline, dataLen payload bytes and one trailing newline.
        assertEquals(headerEnd + 1 + dataLen + 1, bytes.length);
        JsonObject data = strict(new String(bytes, headerEnd + 1, dataLen, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(7, data.get("numPredictions").getAsInt());
    }

    @Test
    void reportingNeedsInitAndInitNeedsDeploymentAndSpoolDirectory() throws Exception {
        MLOps mlops = new MLOps();
        assertThrows(DRApiException.class, () -> mlops.reportDeploymentStats(1, 1.0));
        mlops.setFilesystemSpooler(dir.toString());
        // A spool directory alone is not enough, because no deployment id is set yet.
        assertThrows(DRApiException.class, mlops::init);
        mlops.setDeploymentId("dep-1");
        // Setting the directory key to null clears it, so init fails again even with the id set.
        mlops.setConfig("MLOPS_FILESYSTEM_DIRECTORY", null);
        assertThrows(DRApiException.class, mlops::init);
        // The agent side is left out of this build.
        assertFalse(MLOps.agentIsAvailable());
    }

    /**
     * Strict parsing rejects lenient JSON, so the header and the payload must each be exactly one
     * well-formed document.
     */
    private static JsonElement strict(String json) {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setStrictness(Strictness.STRICT);
        return JsonParser.parseReader(reader);
    }
}

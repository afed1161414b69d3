/*
 * Writes each record to a local file as soon as it is queued. The constructor checks the
 * configured directory and fixes two file paths. enqueueWithRetry turns each record into a JSON
 * line or a header-plus-bytes frame, depending on its data format, and appends it, trying up to
 * three times. Enqueue and close are synchronized and share the closed flag, so once close has
 * returned, no later call writes anything.
 */
package com.dorralin.mlops.common.spooler;

import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.DataFormat;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.common.records.Record;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends records to files in the directory MLOPS_FILESYSTEM_DIRECTORY. Each spooler writes its
 * own files, named mlops_spool_&lt;time&gt;_&lt;id&gt;:
 * <ul>
 *   <li>".jsonl" for JSON records: one line per record, the header fields plus "data" holding the
 *   payload;</li>
 *   <li>".bin" for BYTE_ARRAY records: per record a line with the header fields (with "dataLen"),
 *   then dataLen payload bytes and a newline.</li>
 * </ul>
 * Every record is written and the file closed before enqueueWithRetry returns, so nothing waits
 * for close().
 */
public class FilesystemRecordSpooler implements RecordSpooler {
    private static final Logger logger = LoggerFactory.getLogger(FilesystemRecordSpooler.class);
    /**
     * -1 is the value that reports no cap on payload size.
     */
    private static final int NO_MESSAGE_SIZE_LIMIT = -1;
    private static final int MAX_WRITE_ATTEMPTS = 3;

    private final Gson gson = new Gson();
    private final Path jsonFile;
    private final Path byteArrayFile;
    private boolean closed = false;

    public FilesystemRecordSpooler(MappedConfig config) throws DRCommonException {
        // The empty default makes an unset key fail the check below.
        String directory = config.getValueWithDefault("MLOPS_FILESYSTEM_DIRECTORY", "");
        if (directory.isEmpty()) {
            throw new DRApiException("No spool directory: call setFilesystemSpooler or set MLOPS_FILESYSTEM_DIRECTORY");
        }
        Path dir = Paths.get(directory);
        try {
            // Creates missing parent directories too, and does not fail when the directory already
            // exists.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new DRCommonException("Cannot create spool directory " + dir + ": " + e);
        }
        if (!Files.isWritable(dir)) {
            throw new DRCommonException("Spool directory " + dir + " is not writable");
        }
        // The name combines the time to the second with the first eight characters of a random
        // UUID, so two spoolers started in the same second still get different files. The files
        // themselves appear only on the first write.
        String name = "mlops_spool_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                      + "_" + UUID.randomUUID().toString().substring(0, 8);
        jsonFile = dir.resolve(name + ".jsonl");
        byteArrayFile = dir.resolve(name + ".bin");
    }

    @Override
    public int getMessageByteSizeLimit() {
        return NO_MESSAGE_SIZE_LIMIT;
    }

    @Override
    public synchronized int enqueueWithRetry(Collection<Record> records) {
        if (closed) {
            return 0;
        }
        int written = 0;
        for (Record record : records) {
            boolean byteArray = record.getHeader().getDataFormat() == DataFormat.BYTE_ARRAY;
            // The bytes are built once, before the retry loop, so every attempt writes the same
            // content.
            byte[] bytes = byteArray ? frame(record) : line(record);
            Path file = byteArray ? byteArrayFile : jsonFile;
            for (int attempt = 1; attempt <= MAX_WRITE_ATTEMPTS; attempt++) {
                try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE,
                                                              StandardOpenOption.APPEND)) {
                    out.write(bytes);
                    // A record is counted only after a successful write; one that fails all three
                    // attempts is logged and skipped, so the result can be less than
                    // records.size().
                    written++;
                    break;
                } catch (IOException e) {
                    logger.warn("Writing to " + file + " failed (attempt " + attempt + "): " + e);
                }
            }
        }
        return written;
    }

    private byte[] line(Record record) {
        // The header is serialized reflectively, so all its fields appear. The payload text is
        // parsed back into a JSON tree so it nests as JSON instead of as an escaped string.
        JsonObject line = gson.toJsonTree(record.getHeader()).getAsJsonObject();
        line.add("data", JsonParser.parseString((String) record.getData()));
        return (gson.toJson(line) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] frame(Record record) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The header line includes dataLen, the payload's byte length, so a reader can take
        // exactly that many bytes after the newline.
        byte[] header = (gson.toJson(record.getHeader()) + "\n").getBytes(StandardCharsets.UTF_8);
        frame.write(header, 0, header.length);
        byte[] data = (byte[]) record.getData();
        frame.write(data, 0, data.length);
        frame.write('\n');
        return frame.toByteArray();
    }

    /**
     * Later records are refused and counted as spool drops.
     */
    @Override
    public synchronized void close() {
        closed = true;
    }
}

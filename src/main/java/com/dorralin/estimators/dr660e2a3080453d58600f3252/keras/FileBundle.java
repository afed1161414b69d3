/*
 * Reads a count-prefixed list of path and byte entries from a stream into memory, then writes each
 * one under a new auto-deleting temporary directory. Every entry path is resolved against that
 * directory and normalized. A path that lands outside the directory, or on the directory itself,
 * is rejected with an IOException.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252.keras;

import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FileBundle implements Serializable {
    private static class FileEntry implements Serializable {
        public String path;
        public byte[] data;
    }

    ArrayList<FileEntry> files = new ArrayList<>();

    public FileBundle(DRDataInputStream dis) throws IOException {
        int numFiles = dis.readInt();
        for (int i = 0; i < numFiles; i++) {
            FileEntry entry = new FileEntry();
            entry.path = dis.readString();
            // Each entry's byte length is read as an int just before its data.
            entry.data = new byte[dis.readInt()];
            dis.readFully(entry.data);
            files.add(entry);
        }
    }

    public AutoDeleteTempDirectory writeToTemp() throws IOException {
        AutoDeleteTempDirectory root = new AutoDeleteTempDirectory("drfilebundle");
        Path base = Paths.get(root.getPath().toString()).toAbsolutePath().normalize();
        for (FileEntry entry : files) {
            Path filePath = Paths.get(root.getPath().toString(), entry.path).toAbsolutePath().normalize();
            // For example, "../x" normalizes to a sibling of the base and fails startsWith, while
            // "." normalizes to the base itself and fails equals.
            if (!filePath.startsWith(base) || filePath.equals(base)) {
                throw new IOException("Invalid file path in bundle: " + entry.path);
            }
            Path directory = filePath.getParent();
            // Missing parent directories are created as needed, so a nested entry such as
            // "a/b/c.bin" can be written.
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
            }
            try (FileOutputStream fos = new FileOutputStream(filePath.toString())) {
                fos.write(entry.data);
            }
        }
        return root;
    }
}

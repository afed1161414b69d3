package com.dorralin.estimators.dr660e2a3080453d58600f3252.keras;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A new temporary directory that is deleted, with everything in it, when it is closed.
 */
public class AutoDeleteTempDirectory implements AutoCloseable {
    private final Path path;

    public AutoDeleteTempDirectory(String prefix) throws IOException {
        // The directory is created at construction, in the default temporary location. It stays
        // until close is called.
        path = Files.createTempDirectory(prefix);
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // Deepest entries first, so each directory is empty by the time it is deleted.
        try (Stream<Path> entries = Files.walk(path)) {
            for (Path entry : (Iterable<Path>) entries.sorted(Comparator.reverseOrder())::iterator) {
                // deleteIfExists skips entries that are already gone. Any other failure to delete
                // stops the loop and propagates.
                Files.deleteIfExists(entry);
            }
        }
    }
}

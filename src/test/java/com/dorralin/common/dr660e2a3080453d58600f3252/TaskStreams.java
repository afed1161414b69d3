package com.dorralin.common.dr660e2a3080453d58600f3252;

import com.dorralin.drmatrix.dr660e2a3080453d58600f3252.DenseDoubleArray;
import com.dorralin.general.dr660e2a3080453d58600f3252.TaskFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support: writes parameter streams in the layout the tasks read (big-endian primitives,
 * strings and arrays with an int count first), and builds a task from its code through
 * TaskFactory.
 */
public final class TaskStreams {
    /**
     * Files go under "dr" plus this id, and build passes the same id to the loader, so the two
     * must match.
     */
    public static final String MODEL_ID = "660e2a3080453d58600f3252";

    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * The count is in UTF-8 bytes, not chars, so each "π" counts 2.
     */
    public TaskStreams string(String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
        return this;
    }

    /**
     * The count comes first, so ints() with no values writes a single 0, an empty array.
     */
    public TaskStreams ints(int... values) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
        return this;
    }

    /**
     * Same layout as ints: an int count, then 8 bytes per value.
     */
    public TaskStreams doubles(double... values) throws IOException {
        out.writeInt(values.length);
        for (double v : values) {
            out.writeDouble(v);
        }
        return this;
    }

    /** Writes the stream to root/dr&lt;id&gt;/vertex/code. */
    public void writeTo(Path root, String vertex, String code) throws IOException {
        Path file = root.resolve("dr" + MODEL_ID).resolve(vertex).resolve(code);
        // Parent folders are created, so a test can write into an empty temp folder.
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    /**
     * Builds the task of the vertex from its code and action ("transform" or "predict") through
     * TaskFactory, which reads its parameters from the model folder; its constructor is
     * package-private.
     */
    public static AbstractDRTask build(Path root, String vertex, String code, String action) throws Exception {
        Constructor<TaskFactory> factory = TaskFactory.class.getDeclaredConstructor(ParameterLoader.class);
        // Needed because the test package differs from TaskFactory's, so the constructor cannot be
        // called directly.
        factory.setAccessible(true);
        ParameterLoader loader = ParameterLoader.createFileSystemLoader(MODEL_ID, root.toString());
        // Callers cast the returned implementation to the concrete task type they wrote the stream
        // for.
        return factory.newInstance(loader).buildTask(vertex, code, action).getImplementation();
    }

    /** A row whose dense doubles are d. */
    public static BaseDataStructure row(double... d) {
        // Only d is set; every other field keeps its default.
        BaseDataStructure in = new BaseDataStructure();
        in.d = new DenseDoubleArray(d.length);
        for (int i = 0; i < d.length; i++) {
            in.d.set(i, d[i]);
        }
        return in;
    }
}

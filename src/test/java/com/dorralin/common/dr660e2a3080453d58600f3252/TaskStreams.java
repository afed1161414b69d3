package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support: writes parameter streams in the layout the tasks read (big-endian primitives,
 * strings and arrays with an int count first), and builds a task from its code the way
 * general TaskFactory does (code to class through Constants, no-arg instance, then its parameters
 * from the model folder through ParameterLoader).
 */
public final class TaskStreams {
    public static final String MODEL_ID = "660e2a3080453d58600f3252";

    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final DataOutputStream out = new DataOutputStream(bytes);

    public TaskStreams string(String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
        return this;
    }

    public TaskStreams ints(int... values) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
        return this;
    }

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
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    /**
     * Resolves the code for the action ("transform" or "predict"), instantiates it and hands it
     * its parameters, as TaskFactory does.
     */
    public static AbstractDRTask build(Path root, String vertex, String code, String action) throws Exception {
        String className = Constants.Action.fromString(action, code) == Constants.Action.TRANSFORM
                ? Constants.getTransformerClass(code)
                : Constants.getEstimatorClass(code);
        AbstractDRTask task = (AbstractDRTask) Class.forName(className).getDeclaredConstructor().newInstance();
        ParameterLoader loader = ParameterLoader.createFileSystemLoader(MODEL_ID, root.toString());
        if (task instanceof IRatingTable) {
            ((IRatingTable) task).setParameterLoader(loader);
        } else {
            task.readParameters(loader.getInputStream(vertex, code));
        }
        return task;
    }
}

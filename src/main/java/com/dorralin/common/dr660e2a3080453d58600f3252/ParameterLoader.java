package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Locates model parameter files either on the classpath or on disk under a common layout.
 */
public class ParameterLoader implements Serializable {
    private final String modelId;
    private final String subModelPath;
    private final String filesystemPath;

    public static ParameterLoader createResourceLoader(String modelId, String subModelPath) {
        // Empty filesystemPath selects classpath resource loading in getInputStream.
        return new ParameterLoader(modelId, subModelPath, "");
    }

    public static ParameterLoader createResourceLoader(String modelId) {
        return new ParameterLoader(modelId, null, "");
    }

    /**
     * A non-empty filesystemPath selects disk loading; an empty one still falls back to resources.
     */
    public static ParameterLoader createFileSystemLoader(String modelId, String subModelPath, String filesystemPath) {
        return new ParameterLoader(modelId, subModelPath, filesystemPath);
    }

    public static ParameterLoader createFileSystemLoader(String modelId, String filesystemPath) {
        return new ParameterLoader(modelId, null, filesystemPath);
    }

    private ParameterLoader(String modelId, String subModelPath, String filesystemPath) {
        this.modelId = modelId;
        this.subModelPath = subModelPath;
        this.filesystemPath = filesystemPath;
    }


    /**
     * Open DRDataInputStream for specific vertexName and code.
     * If `filesystemPath` is empty - method will get files from resource.
     * If `filesystemPath` is specified - method will get files from this path.
     *
     * @param vertexName vertex
     * @param code - file name
     * @return stream over the requested file
     * @throws IOException if the stream cannot be opened
     */
    public DRDataInputStream getInputStream(final String vertexName, final String code) throws IOException {
        final String path = getPath(vertexName, code);
        // getResourceAsStream returns null when absent, while Files.newInputStream throws
        // NoSuchFileException itself.
        InputStream stream = filesystemPath.isEmpty()
                ? getClass().getResourceAsStream(path)
                : Files.newInputStream(Paths.get(path));
        // Normalises the missing-resource case into an IOException that names the path.
        if (stream == null) {
            throw new IOException(String.format("Failed to open stream. path:%s vertexName:%s code:%s", path, vertexName, code));
        }
        return new DRDataInputStream(stream);
    }

    /**
     * Layout is filesystemPath/dr<modelId>/[subModelPath/]vertexName/code, e.g. "" +
     * "/dr42/v1/PTM2" for a resource, which is absolute relative to the classpath root.
     */
    private String getPath(final String vertexName, final String code) {
        if(this.subModelPath == null){
            return this.filesystemPath + "/dr" + this.modelId + "/"  + vertexName + "/" + code;
        } else {
            return this.filesystemPath + "/dr" + this.modelId + "/" + subModelPath + "/" + vertexName + "/" + code;
        }
    }
}

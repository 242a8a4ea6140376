/*
 * Holds the id, location, content type and byte size of one stored file and turns them into a
 * metadata map whose keys keep a fixed order; the caller supplies the evidence type and phase, and
 * storage is always "file", with both the bare file name and the full path.
 */
package soltenix.core.trace;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** A file the artifact writer stored. */
public final class TraceStoredArtifact {
    private final String id;
    private final Path file;
    private final String contentType;
    private final long size;

    /**
     * Package-private, so only code in soltenix.core.trace can create one.
     */
    TraceStoredArtifact(String id, Path file, String contentType, long size) {
        this.id = id;
        this.file = file;
        this.contentType = contentType;
        this.size = size;
    }

    public Map<String, Object> toMetadata(String type, String phase) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("id", id);
        metadata.put("type", type);
        metadata.put("phase", phase);
        metadata.put("storage", "file");
        metadata.put("fileName", file.getFileName().toString());
        metadata.put("path", file.toString());
        metadata.put("contentType", contentType);
        metadata.put("size", size);
        return metadata;
    }
}

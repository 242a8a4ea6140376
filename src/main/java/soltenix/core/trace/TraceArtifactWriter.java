/*
 * Writes trace artifacts into one folder and returns a TraceStoredArtifact for each file it
 * writes. A writer built with a null folder is unavailable, and every write on it fails with
 * IOException.
 */
package soltenix.core.trace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stores trace artifacts as files in the trace's folder; unavailable when there is none. */
public class TraceArtifactWriter {
    private final Path folder;

    public TraceArtifactWriter(Path folder) {
        this.folder = folder;
    }

    public boolean isAvailable() {
        return folder != null;
    }

    public TraceStoredArtifact writeBytes(String id, String fileName, String contentType, byte[] data)
            throws IOException {
        if (!isAvailable()) throw new IOException("No trace folder to store " + fileName);
        // The folder is created on the first write, so merely constructing a writer touches no
        // disk.
        Files.createDirectories(folder);
        // An existing file with the same name is overwritten.
        Path file = Files.write(folder.resolve(fileName), data);
        return new TraceStoredArtifact(id, file, contentType, data.length);
    }

    public TraceStoredArtifact writeText(String id, String fileName, String contentType, String text)
            throws IOException {
        // Null text is stored as an empty UTF-8 file.
        return writeBytes(id, fileName, contentType, (text != null ? text : "").getBytes(StandardCharsets.UTF_8));
    }
}

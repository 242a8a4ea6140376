/*
 * Mutable accumulator that an adapter fills while capturing: insertion-ordered metadata, artifact
 * maps and warnings, all empty when created by empty().
 */
package soltenix.core.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What one adapter captured: metadata, artifact descriptions and warnings. */
public final class TraceCaptureResult {
    private final Map<String, Object> metadata = new LinkedHashMap<>();
    private final List<Map<String, Object>> artifacts = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private TraceCaptureResult() {}

    public static TraceCaptureResult empty() {
        return new TraceCaptureResult();
    }

    /**
     * Returns this so calls can chain; a repeated key replaces the earlier value but keeps its
     * original position.
     */
    public TraceCaptureResult putMetadata(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public void addArtifact(Map<String, Object> artifact) {
        artifacts.add(artifact);
    }

    /**
     * The getters return the live collections rather than copies, so callers can change the result
     * through them.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public List<Map<String, Object>> getArtifacts() {
        return artifacts;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}

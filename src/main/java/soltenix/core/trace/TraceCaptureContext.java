/*
 * Immutable description of one capture moment handed to evidence adapters: phase, step, variables,
 * artifact writer, a global sequence number and the task.
 */
package soltenix.core.trace;

import soltenix.interfaces.model.Step;

import java.util.Map;

/** What an evidence adapter is told about the moment it captures. */
public class TraceCaptureContext {
    /** The traced task. */
    public record Task(String taskId) {
        public String getTaskId() {
            return taskId;
        }
    }

    private final String capturePhase;
    private final Step step;
    private final Map<String, Object> variables;
    private final TraceArtifactWriter artifactWriter;
    /**
     * Passed through unchanged; nothing here checks it for order or uniqueness.
     */
    private final int globalSequence;
    private final Task task;

    /** capturePhase is after_step, after_run, after_failure or healing_failure. */
    public TraceCaptureContext(String capturePhase, Step step, Map<String, Object> variables,
                               TraceArtifactWriter artifactWriter, int globalSequence, Task task) {
        this.capturePhase = capturePhase;
        this.step = step;
        // Null variables become an empty immutable map, so adapters never receive null.
        this.variables = variables != null ? variables : Map.of();
        // A null writer is replaced by one with no folder, whose isAvailable returns false.
        // Adapters can therefore check availability instead of testing for null.
        this.artifactWriter = artifactWriter != null ? artifactWriter : new TraceArtifactWriter(null);
        this.globalSequence = globalSequence;
        this.task = task;
    }

    public String getCapturePhase() {
        return capturePhase;
    }

    public Step getStep() {
        return step;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public TraceArtifactWriter getArtifactWriter() {
        return artifactWriter;
    }

    public int getGlobalSequence() {
        return globalSequence;
    }

    public Task getTask() {
        return task;
    }
}

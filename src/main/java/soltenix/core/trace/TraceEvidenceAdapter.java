package soltenix.core.trace;

/** Records evidence of one kind (browser, files …) into a trace after a step or a run. */
public interface TraceEvidenceAdapter {
    String getAdapterId();

    TraceCaptureResult captureAfterStep(TraceCaptureContext context);
}

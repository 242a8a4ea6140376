/*
 * Records browser evidence for a trace: a screenshot, plus an ARIA accessibility snapshot except
 * at the end of a run. captureAfterStep first decides whether the step is browser-related. It then
 * resolves the browser from the step parameters or from the single WebBrowserHandle among the
 * variables. Each browser access runs inside a permit from CaptureAdmission. Output goes to
 * artifacts written through the context's artifact writer, or to inline text when no writer is
 * available. Per-item status metadata and an overall captureStatus of captured, partial, failed or
 * not_applicable go with them, and capture failures are logged and turned into warnings instead of
 * propagating.
 */
package soltenix.browser.trace;

import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.model.PageSnapshot;
import soltenix.browser.model.WebBrowserHandle;
import soltenix.core.logging.Log;
import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.core.trace.TraceStoredArtifact;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BrowserTraceEvidenceAdapter implements TraceEvidenceAdapter {
    /**
     * Applies only to inline text, which is used when no artifact store is available.
     */
    private static final int MAX_INLINE_TEXT_LENGTH = 20000;

    private static final int TRACE_COMMAND_TIMEOUT_MS = 5000;
    /**
     * The end-of-run screenshot gets a longer budget than per-step commands.
     */
    private static final int FINAL_SCREENSHOT_TIMEOUT_MS = 8000;
    // Node limit for trace ARIA snapshots; larger pages are recorded as truncated.
    private static final int TRACE_SNAPSHOT_MAX_NODES = 4000;
    /**
     * Opened separately around each browser access, not held across the whole capture.
     */
    private final CaptureAdmission captureAdmission;

    /**
     * Creates an adapter whose captures are not limited by any admission.
     */
    public BrowserTraceEvidenceAdapter() {
        this(CaptureAdmission.unrestricted());
    }

    public BrowserTraceEvidenceAdapter(CaptureAdmission captureAdmission) {
        // A null admission falls back to the unrestricted one.
        this.captureAdmission = captureAdmission != null
            ? captureAdmission : CaptureAdmission.unrestricted();
    }

    /** Opens a capture permit for a task before the browser is accessed. */
    @FunctionalInterface
    public interface CaptureAdmission {
        /**
         * A throw here while resolving the browser marks the whole capture failed; during the
         * snapshot it counts as an ARIA failure.
         */
        CapturePermit open(String taskId) throws Exception;

        static CaptureAdmission unrestricted() {
            return ignored -> new CapturePermit(() -> {});
        }
    }

    /** Idempotently releases one admitted browser-capture scope. */
    public static final class CapturePermit implements AutoCloseable {
        private final AutoCloseable held;
        /**
         * Set before held.close() runs, so a close that throws is not retried by a later call.
         */
        private boolean closed;

        public CapturePermit(AutoCloseable held) {
            this.held = held != null ? held : () -> {};
        }

        @Override public synchronized void close() throws Exception {
            if (closed) return;
            closed = true;
            held.close();
        }
    }

    public String getAdapterId() {
        return "browser";
    }

    public TraceCaptureResult captureAfterStep(TraceCaptureContext context) {
        TraceCaptureResult result = TraceCaptureResult.empty().putMetadata("adapter", getAdapterId());
        if (!shouldCaptureVisualEvidence(context)) {
            return result.putMetadata("captureStatus", "not_applicable")
                .putMetadata("skipReason", "non_browser_completed_step");
        }
        // The "after_run" phase records only the final screenshot.
        boolean finalCapture = "after_run".equals(phase(context));
        BrowserContextManager browser;
        // The permit covers only context resolution; it is closed before the screenshot opens its
        // own permit.
        try (CapturePermit ignored = captureAdmission.open(taskId(context))) {
            browser = browserContext(context);
        } catch (Exception e) {
            Log.warn("BrowserTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(e));
            result.addWarning("Browser trace context resolution failed: " + messageOf(e));
            return result.putMetadata("captureStatus", "failed");
        }
        // Reached when no handle is found or its manager is not initialized; a disconnected
        // profile or closed tab throws in handleContext and takes the failed path above instead.
        if (browser == null) return result.putMetadata("captureStatus", "not_applicable");
        result.putMetadata("browserName", valueOrEmpty(browser.getBrowserName()));
        result.putMetadata("profileId", valueOrEmpty(browser.getProfileId()));
        // Starts as partial and is upgraded or downgraded at the end.
        result.putMetadata("captureStatus", "partial");
        boolean anyCaptured = false;
        boolean anyCaptureFailed = false;
        try {
            if (addScreenshotArtifact(context, browser, result)) anyCaptured = true;
        } catch (Exception e) {
            Log.warn("BrowserTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(e));
            anyCaptureFailed = true;
            result.putMetadata("screenshotStatus", "failed");
            result.addWarning("Browser screenshot capture failed: " + messageOf(e));
        }
        // After the run only the final screenshot is captured.
        if (finalCapture) {
            // A skipped or empty screenshot leaves anyCaptured false, so the final capture reports
            // failed as well.
            return result.putMetadata("captureStatus", anyCaptured ? "captured" : "failed");
        }
        try {
            PageSnapshot snapshot;
            try (CapturePermit ignored = captureAdmission.open(taskId(context))) {
                snapshot = browser.captureSnapshot(null, TRACE_COMMAND_TIMEOUT_MS, TRACE_SNAPSHOT_MAX_NODES);
            }
            String tree = snapshot.getTree();
            String title = snapshot.getTitle();
            String url = snapshot.getUrl();
            Map<String, Object> artifact = textArtifact(
                    context,
                    "browser-aria-" + context.getGlobalSequence() + phaseSuffix(context),
                    stepFilePrefix(context) + "-browser-aria.txt",
                    "browser.ariaSnapshot",
                    "text/vnd.soltenix.accessibility",
                    tree);
            artifact.put("url", url != null ? url : "");
            artifact.put("title", title != null ? title : "");
            // Length of the full tree, before any inline truncation by textArtifact.
            artifact.put("originalLength", tree != null ? tree.length() : 0);
            artifact.put("nodeCount", snapshot.getNodeCount());
            // Truncated at the node limit or, inline, at MAX_INLINE_TEXT_LENGTH by textArtifact.
            artifact.put("truncated", snapshot.isTruncated() || Boolean.TRUE.equals(artifact.get("truncated")));
            result.addArtifact(artifact);
            result.putMetadata("nodeCount", snapshot.getNodeCount());
            if (snapshot.isTruncated()) {
                result.putMetadata("ariaStatus", "captured_truncated");
                result.addWarning("Browser ARIA snapshot stopped at the node limit ("
                    + TRACE_SNAPSHOT_MAX_NODES + "); the page holds more than the capture shows");
            } else {
                result.putMetadata("ariaStatus", "captured");
            }
            anyCaptured = true;
        } catch (Exception e) {
            Log.warn("BrowserTraceEvidenceAdapter", "Failure: %s", FailureDiagnostics.describe(e));
            anyCaptureFailed = true;
            // Pages the extension cannot read are recorded as skipped.
            if (e instanceof ExtensionCommandException
                    && "UNSUPPORTED_PAGE_URL".equals(((ExtensionCommandException) e).getCode())) {
                result.putMetadata("ariaStatus", "skipped_unsupported_page");
            } else {
                result.putMetadata("ariaStatus", "failed");
            }
            result.addWarning("Browser ARIA snapshot failed: " + messageOf(e));
        }
        // Skipped or empty screenshots are not failures. For example, no artifact store plus a
        // captured ARIA snapshot gives captured, while a thrown screenshot error plus a captured
        // snapshot stays partial.
        if (anyCaptured && !anyCaptureFailed) result.putMetadata("captureStatus", "captured");
        else if (!anyCaptured) result.putMetadata("captureStatus", "failed");
        return result;
    }

    /**
     * Returns true only when screenshot bytes were written and sets screenshotStatus on the skip
     * paths. Exceptions propagate to captureAfterStep, which records screenshotStatus "failed".
     */
    private boolean addScreenshotArtifact(
            TraceCaptureContext context,
            BrowserContextManager browser,
            TraceCaptureResult result
    ) throws Exception {
        TraceArtifactWriter writer = context.getArtifactWriter();
        if (!writer.isAvailable()) {
            result.putMetadata("screenshotStatus", "skipped_no_artifact_store");
            return false;
        }
        boolean finalCapture = "after_run".equals(phase(context));
        BrowserContextManager.TraceScreenshot screenshot;
        try (CapturePermit ignored = captureAdmission.open(taskId(context))) {
            screenshot = browser.traceScreenshot(
                finalCapture ? FINAL_SCREENSHOT_TIMEOUT_MS : TRACE_COMMAND_TIMEOUT_MS, finalCapture);
        }
        if (screenshot.bytes == null || screenshot.bytes.length == 0) {
            result.putMetadata("screenshotStatus", "empty");
            result.addWarning("Browser screenshot capture returned no bytes");
            return false;
        }
        // Final captures use fixed names with no sequence number; per-step captures are named by
        // sequence and phase.
        TraceStoredArtifact stored = writer.writeBytes(
                finalCapture
                    ? "browser-final-screenshot"
                    : "browser-screenshot-" + context.getGlobalSequence() + phaseSuffix(context),
                finalCapture
                    ? "browser-final-screenshot.png"
                    : stepFilePrefix(context) + "-browser-screenshot.png",
                "image/png",
                screenshot.bytes);
        Map<String, Object> metadata = new LinkedHashMap<>(stored.toMetadata("browser.screenshot", phase(context)));
        metadata.put("operationPath", context.getStep() != null
            ? context.getStep().getOperationPath()
            : "");
        // Carries the screenshot's own overviewSafe flag into the artifact metadata.
        metadata.put("overviewSafe", screenshot.overviewSafe);
        result.addArtifact(metadata);
        result.putMetadata("screenshotStatus", "captured");
        return true;
    }

    /**
     * A null context and every phase other than after_step always capture. After a step, only
     * trimmed operation types starting with web., browser. or wait. capture; for example "
     * web.click" captures and "file.read" does not.
     */
    private boolean shouldCaptureVisualEvidence(TraceCaptureContext context) {
        if (context == null || !"after_step".equals(context.getCapturePhase())) return true;
        if (context.getStep() == null || context.getStep().getOperation() == null) return false;
        String type = context.getStep().getOperation().getOperationType();
        if (type == null) return false;
        String operationType = type.trim();
        return operationType.startsWith("web.")
            || operationType.startsWith("browser.")
            || operationType.startsWith("wait.");
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g.
     * "NullPointerException".
     */
    private String messageOf(Exception e) {
        String message = e != null ? e.getMessage() : null;
        return message != null && !message.trim().isEmpty()
            ? message
            : (e != null ? e.getClass().getSimpleName() : "unknown error");
    }

    /**
     * Writes the text through the artifact writer when available; otherwise embeds it inline, cut
     * to MAX_INLINE_TEXT_LENGTH. A 25000-character tree becomes its first 20000 characters plus
     * "...<truncated>".
     */
    private Map<String, Object> textArtifact(
            TraceCaptureContext context,
            String artifactId,
            String fileName,
            String type,
            String contentType,
            String text
    ) throws Exception {
        TraceArtifactWriter writer = context.getArtifactWriter();
        Map<String, Object> metadata;
        if (writer.isAvailable()) {
            TraceStoredArtifact stored = writer.writeText(artifactId, fileName, contentType, text);
            metadata = new LinkedHashMap<>(stored.toMetadata(type, phase(context)));
        } else {
            metadata = new LinkedHashMap<>();
            metadata.put("id", artifactId);
            metadata.put("type", type);
            metadata.put("phase", phase(context));
            metadata.put("storage", "inline");
            metadata.put("contentType", contentType);
            metadata.put("inlineText", truncate(text));
            metadata.put("truncated", text != null && text.length() > MAX_INLINE_TEXT_LENGTH);
        }
        metadata.put("operationPath", context.getStep() != null
            ? context.getStep().getOperationPath()
            : "");
        return metadata;
    }

    /**
     * Resolution order: an explicit "browser" parameter, then for web.get and web.create the
     * variable named by web_page, then the single WebBrowserHandle among all variables. Two
     * distinct handles give null, while one handle stored under two names counts once because the
     * comparison is by identity.
     */
    private BrowserContextManager browserContext(TraceCaptureContext context) {
        if (context == null) return null;
        Map<String, Object> variables = context.getVariables();
        if (context.getStep() != null && context.getStep().getOperation() != null) {
            Operation operation = context.getStep().getOperation();
            Map<String, Object> params = operation.resolveParameters(variables);
            // Once "browser" is present, its value alone decides the result; a non-handle value
            // returns null with no fallback.
            if (params.containsKey("browser")) return handleContext(params.get("browser"));
            if ("web.get".equals(operation.getOperationType())
                || "web.create".equals(operation.getOperationType())) {
                Object target = params.getOrDefault("web_page", "web_page");
                return handleContext(variables.get(String.valueOf(target)));
            }
        }
        WebBrowserHandle only = null;
        for (Object value : variables.values()) {
            if (!(value instanceof WebBrowserHandle)) continue;
            if (only != null && only != value) return null;
            only = (WebBrowserHandle) value;
        }
        return only == null ? null : handleContext(only);
    }

    /**
     * Returns null for a non-handle or an uninitialized manager. It throws when the profile has no
     * client id or the handle's tab is no longer listed, and otherwise returns the browser from
     * handle.activate().
     */
    private BrowserContextManager handleContext(Object value) {
        if (!(value instanceof WebBrowserHandle)) return null;
        WebBrowserHandle handle = (WebBrowserHandle) value;
        BrowserContextManager browser = handle.getManager();
        if (browser == null || !browser.isInitialized()) return null;
        String clientId = browser.getClientId();
        if (clientId == null || clientId.isBlank()) {
            throw new IllegalStateException("The trace target browser profile is no longer connected");
        }
        if (handle.getTabId() != null && browser.listTabs().stream()
                .noneMatch(tab -> handle.getTabId().equals(tab.get("tabId")))) {
            throw new IllegalStateException("The trace target browser tab is no longer open");
        }
        return handle.activate();
    }

    private String truncate(String text) {
        if (text != null && text.length() > MAX_INLINE_TEXT_LENGTH) {
            return text.substring(0, MAX_INLINE_TEXT_LENGTH) + "...<truncated>";
        }
        return text != null ? text : "";
    }

    private String stepFilePrefix(TraceCaptureContext context) {
        // Pads the sequence to six digits; for example, 42 in the healing_failure phase gives
        // "step-000042-healing".
        return String.format("step-%06d", context != null ? context.getGlobalSequence() : 0) + phaseSuffix(context);
    }

    private String phaseSuffix(TraceCaptureContext context) {
        return "healing_failure".equals(phase(context)) ? "-healing" : "";
    }

    private String phase(TraceCaptureContext context) {
        // A null context is treated as the "after_failure" phase.
        return context != null ? context.getCapturePhase() : "after_failure";
    }

    private String taskId(TraceCaptureContext context) {
        // Falls back to an empty task id when the context, task or id is missing.
        return context != null && context.getTask() != null && context.getTask().getTaskId() != null
            ? context.getTask().getTaskId() : "";
    }

    private String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

}

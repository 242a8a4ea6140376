package soltenix.browser.trace;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.browser.StandInBrowser;
import soltenix.browser.executor.WebGetExecutor;
import soltenix.browser.model.WebBrowserHandle;
import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BrowserTraceEvidenceAdapterTest {
    @TempDir
    Path folder;

    private Step openPage(ExecutionContext execution) throws Exception {
        StandInBrowser.chrome();
        Step step = new Step(new Operation("web.get", Map.of("mode", "title", "title", "Traced", "open_page", "true",
            "url", StandInBrowser.page(folder, "Traced"))), "test");
        assertTrue(new WebGetExecutor().execute(step, execution).isSuccess());
        return step;
    }

    private static TraceCaptureResult capture(Step step, ExecutionContext execution, Path traceFolder) {
        // The 7 passed here is the step number; the expected file names show it zero-padded to six
        // digits, as step-000007.
        return new BrowserTraceEvidenceAdapter().captureAfterStep(new TraceCaptureContext("after_step", step,
            execution.getVariables(), new TraceArtifactWriter(traceFolder), 7, new TraceCaptureContext.Task("t")));
    }

    @Test
    void writesScreenshotAndAriaArtifactsAfterAWebStep() throws Exception {
        ExecutionContext execution = new ExecutionContext();
        Step step = openPage(execution);
        TraceCaptureResult result = capture(step, execution, folder.resolve("trace"));
        assertEquals("captured", result.getMetadata().get("captureStatus"));
        Path screenshot = folder.resolve("trace/step-000007-browser-screenshot.png");
        assertTrue(Files.size(screenshot) > 0);
        assertTrue(Files.readString(folder.resolve("trace/step-000007-browser-aria.txt")).contains("heading \"Welcome\""));
        // Exactly two artifacts are expected: the screenshot and the ARIA text.
        assertEquals(2, result.getArtifacts().size());
    }

    @Test
    void reportsSkippedInlineAndFailedCaptures() throws Exception {
        ExecutionContext execution = new ExecutionContext();
        Step step = openPage(execution);
        Step fileStep = new Step(new Operation("file.read", Map.of()), "test");
        // A file.read step is expected to be not_applicable, even though a browser handle is
        // present in the variables.
        assertEquals("not_applicable", capture(fileStep, execution, folder).getMetadata().get("captureStatus"));

        // With a null folder, the screenshot is expected to be reported as
        // skipped_no_artifact_store, while the capture as a whole still succeeds and the ARIA tree
        // comes back as inline text in the first artifact.
        TraceCaptureResult inline = capture(step, execution, null);
        assertEquals("skipped_no_artifact_store", inline.getMetadata().get("screenshotStatus"));
        assertEquals("captured", inline.getMetadata().get("captureStatus"));
        assertEquals("inline", inline.getArtifacts().get(0).get("storage"));
        assertTrue(String.valueOf(inline.getArtifacts().get(0).get("inlineText")).contains("heading \"Welcome\""));

        WebBrowserHandle handle = (WebBrowserHandle) execution.getVariable("web_page");
        // 300 paragraphs of 80 characters each make a tree that the test expects to exceed the
        // inline limit, so the inline artifact must be marked truncated.
        handle.getManager().navigate(Files.writeString(folder.resolve("long.html"),
            ("<p>" + "x".repeat(80) + "</p>").repeat(300)).toUri().toString());
        Map<String, Object> cut = capture(step, execution, null).getArtifacts().get(0);
        assertEquals(true, cut.get("truncated"));

        // After the handle's tab is closed, capture is expected to report failed with a warning
        // naming the closed tab rather than throw.
        handle.getManager().closeTab(null);
        TraceCaptureResult failed = capture(step, execution, folder);
        assertEquals("failed", failed.getMetadata().get("captureStatus"));
        assertTrue(failed.getWarnings().get(0).contains("tab is no longer open"), failed.getWarnings().toString());
    }
}

/*
 * Command-line entry that opens a page through a web.get step, then drives the tab the step stored
 * and captures trace evidence for it. main first turns the page argument into a URI, sets a
 * default chrome launch command when none is configured, and starts the bridge singleton so its
 * URL can be printed. It builds the web.get parameters, runs WebGetExecutor against a fresh
 * ExecutionContext, and reads the WebBrowserHandle back from the web_page variable. The session is
 * then navigated, inspected and traced, and a finally block closes it whatever happens.
 */
package soltenix;

import soltenix.browser.bridge.ExtensionBridgeServer;
import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.executor.WebGetExecutor;
import soltenix.browser.model.WebBrowserHandle;
import soltenix.browser.trace.BrowserTraceEvidenceAdapter;
import soltenix.core.trace.TraceArtifactWriter;
import soltenix.core.trace.TraceCaptureContext;
import soltenix.core.trace.TraceCaptureResult;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a web.get step on a page, drives the tab it stored, and records trace evidence for it.
 * Arguments: PAGE (URL or local file) [MODE: activated | title | url] [TITLE OR URL PATTERN, '*' allowed].
 * Without a browser command setting for chrome, the extension stand-in from stubs/ is launched.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error, apart from the status 1 that a step or browser
        // failure gives.
        if (args.length == 0) {
            System.err.println("arguments: PAGE [activated|title|url] [TITLE-OR-URL-PATTERN]");
            System.exit(2);
        }
        String page = args[0].matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") ? args[0] : Path.of(args[0]).toUri().toString();
        if (System.getProperty("soltenix.browser.command.chrome") == null && System.getenv("SOLTENIX_BROWSER_COMMAND_CHROME") == null) {
            System.setProperty("soltenix.browser.command.chrome", Path.of(System.getProperty("java.home"), "bin", "java")
                + " -cp " + System.getProperty("java.class.path") + " ExtensionStandIn --browser chrome");
        }
        // getInstance starts the HTTP server on its first call, so the bridge is already listening
        // before web.get runs.
        System.out.println("bridge: " + ExtensionBridgeServer.getInstance().getBaseUrl());

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("web_type", "chrome");
        parameters.put("mode", args.length > 1 ? args[1] : "activated");
        // The pattern goes under the title key only for mode title, else under urlPattern, and
        // defaults to '*'. For example, [page, title, Docs*] gives title=Docs*, while [page, url]
        // gives urlPattern=*.
        parameters.put(args.length > 1 && args[1].equals("title") ? "title" : "urlPattern", args.length > 2 ? args[2] : "*");
        parameters.put("use_wildcard", "true");
        parameters.put("open_page", "true");
        parameters.put("url", page);
        // main/steps[0] is the operation path the base executor logs for this step.
        Step step = new Step(new Operation("web.get", parameters), "main/steps[0]");
        ExecutionContext execution = new ExecutionContext();
        StepResult result = new WebGetExecutor().execute(step, execution);
        System.out.println("web.get: " + (result.isSuccess() ? "success: " : "failure: ") + result.getMessage());
        if (!result.isSuccess()) System.exit(1);

        // The cast relies on web.get having stored a WebBrowserHandle under web_page once it
        // succeeded.
        WebBrowserHandle handle = (WebBrowserHandle) execution.getVariable("web_page");
        BrowserContextManager browser = handle.getManager();
        int status = 0;
        try {
            browser.navigate(page);
            System.out.println("title: " + browser.getTitle());
            System.out.println("url: " + browser.getUrl());
            // Output goes to target/run under the working directory, which is created if missing
            // and reused on later runs.
            Path output = Files.createDirectories(Path.of("target", "run"));
            Path screenshot = Files.write(output.resolve("screenshot.png"), browser.screenshot());
            System.out.println("screenshot: " + screenshot);
            System.out.println("aria snapshot:\n" + browser.captureSnapshot(null).getTree());
            System.out.println("tabs: " + browser.listTabs());

            // Captures as the after_step phase with global sequence 1 and task main, writing
            // artifacts under target/run/trace.
            TraceCaptureResult trace = new BrowserTraceEvidenceAdapter().captureAfterStep(new TraceCaptureContext(
                "after_step", step, execution.getVariables(), new TraceArtifactWriter(output.resolve("trace")), 1,
                new TraceCaptureContext.Task("main")));
            System.out.println("trace status: " + trace.getMetadata().get("captureStatus"));
            System.out.println("trace metadata: " + trace.getMetadata());
            trace.getArtifacts().forEach(artifact -> System.out.println("trace artifact: " + artifact.get("path")));
            trace.getWarnings().forEach(warning -> System.out.println("trace warning: " + warning));
        } catch (Exception failure) {
            System.out.println("failure: " + FailureDiagnostics.describe(failure));
            status = 1;
        } finally {
            // closeSession(false) runs after success or failure alike, so the session is closed
            // even when a browser call throws.
            browser.closeSession(false);
        }
        System.exit(status); // the bridge's HTTP dispatcher thread would keep the JVM alive
    }
}

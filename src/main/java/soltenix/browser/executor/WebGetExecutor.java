/*
 * Resolves a browser tab for a "web.get" step and stores a handle to it in an execution variable.
 * executeWeb builds an attach-mode BrowserConfig from the step parameters and gets a manager
 * through the injected factory. In any mode other than "activated", find searches the open tabs by
 * title or URL; the manager then attaches to the match or, when open_page is set, opens a new tab.
 * The current tab can then be waited on through waitForLoad, which logs a load failure and carries
 * on unless the thread is interrupted. Any exception is turned into a failed StepResult.
 */
package soltenix.browser.executor;

import soltenix.browser.bridge.ExtensionCommandException;
import soltenix.browser.context.BrowserContextManager;
import soltenix.browser.manager.GlobalBrowserManager;
import soltenix.browser.model.BrowserConfig;
import soltenix.browser.model.WebBrowserHandle;
import soltenix.core.logging.Log;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class WebGetExecutor extends BaseWebExecutor {
    private static final int DEFAULT_LOAD_TIMEOUT_SECONDS = 20;
    private static final int TIMEOUT_URL_LOOKUP_MS = 500;
    private final Function<BrowserConfig, BrowserContextManager> browserFactory;

    public WebGetExecutor() {
        // Each call of the factory asks the global manager for a browser under a freshly generated
        // "web-" name.
        this(config -> GlobalBrowserManager.getInstance().getOrCreateBrowser("web-" + UUID.randomUUID(), config));
    }

    /**
     * Lets the browser source be replaced, for example by a factory that returns a prepared
     * manager.
     */
    WebGetExecutor(Function<BrowserConfig, BrowserContextManager> browserFactory) {
        this.browserFactory = browserFactory;
    }

    @Override protected String getOperationTypeIdentifier() { return "web.get"; }

    @Override
    protected StepResult executeWeb(Step step, ExecutionContext execution, Map<String, Object> params) {
        try {
            String browserType = BrowserExecutionScope.effectiveBrowser(text(params, "web_type", "chrome"));
            String mode = text(params, "mode", "activated");
            // load_timeout is given in seconds and multiplied as a long, then clamped to
            // 0..Integer.MAX_VALUE; for example 20 gives 20000 ms and -5 gives 0.
            int loadTimeoutMs = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, integer(params, "load_timeout", DEFAULT_LOAD_TIMEOUT_SECONDS) * 1000L));
            BrowserConfig config = new BrowserConfig();
            config.setBrowserName(browserType);
            config.setStartMode("attach");
            // Only "activated" mode attaches to the active tab; every other mode selects its tab
            // below.
            config.setAttachActiveTab("activated".equals(mode));
            config.setDefaultTimeout(loadTimeoutMs);
            BrowserContextManager manager = browserFactory.apply(config);
            if (!"activated".equals(mode)) {
                // "title" mode reads the "title" parameter; every other non-activated mode reads
                // "urlPattern", and find compares it with the tab URL.
                String expected = text(params, "title".equals(mode) ? "title" : "urlPattern", "");
                boolean wildcard = bool(params, "use_wildcard", false);
                Integer tabId = find(manager.listOpenTabs(), mode, expected, wildcard);
                if (tabId == null) {
                    // Without open_page, a missing match fails the step; with it, a tab is opened
                    // at "url" (default about:blank) and is not checked against the pattern.
                    if (!bool(params, "open_page", false)) {
                        return StepResult.failure("No open web page matched " + mode + ": " + expected);
                    }
                    manager.createTab(text(params, "url", "about:blank"));
                } else {
                    manager.attachOpenTab(tabId);
                }
            }
            // When no tab id is known, the load wait is skipped and the stored handle carries a
            // null tab id.
            Integer tabId = manager.getCurrentTabId();
            if (tabId != null && bool(params, "wait_load_completed", true)) {
                waitForLoad(manager, tabId, loadTimeoutMs);
            }
            // The variable name defaults to "web_page"; BrowserTraceEvidenceAdapter reads the same
            // parameter to find this handle for web.get steps.
            execution.setVariable(text(params, "web_page", "web_page"), new WebBrowserHandle(manager, tabId));
            return StepResult.success("Retrieved open web page");
        } catch (Exception e) {
            Log.warn("WebGetExecutor", "Failure: %s", FailureDiagnostics.describe(e));
            return StepResult.failure("Failed to get open web page: " + e.getMessage());
        }
    }

    /**
     * The same timeout goes into the command payload and bounds the command call. On failure the
     * tab URL is looked up within 500 ms, redacted and logged, and the step still succeeds.
     */
    private static void waitForLoad(BrowserContextManager manager, int tabId, int timeoutMs) {
        try {
            manager.command(
                "tab.wait", Map.of("tabId", tabId, "waitUntil", "load", "timeoutMs", timeoutMs), timeoutMs
            );
        } catch (ExtensionCommandException failure) {
            // An interrupted thread rethrows, so cancellation reaches executeWeb's catch and fails
            // the step.
            if (Thread.currentThread().isInterrupted()) {
                throw failure;
            }
            String url = "<unavailable>";
            try {
                Object tab = manager.command(
                    "tab.get", Map.of("tabId", tabId), TIMEOUT_URL_LOOKUP_MS
                );
                if (tab instanceof Map<?, ?>
                    && ((Map<?, ?>) tab).get("url") instanceof String) {
                    url = FailureDiagnostics.redact(
                        (String) ((Map<?, ?>) tab).get("url"),
                        List.of()
                    );
                }
            } catch (ExtensionCommandException lookupFailure) {
                // The lookup error is kept as suppressed on the original failure, so it shows up
                // if that failure is rethrown.
                failure.addSuppressed(lookupFailure);
                if (Thread.currentThread().isInterrupted()) {
                    throw failure;
                }
            }
            Log.warn(
                "WebGetExecutor",
                "Returning tab %d (%s) after load wait failed [%s]: %s",
                tabId,
                url,
                failure.getCode(),
                FailureDiagnostics.describe(failure)
            );
        }
    }

    /**
     * Returns the id of the first matching tab; a tab whose tabId is not a Number is skipped even
     * when it matches. For "*example*", the split with -1 yields "", "example", "", so the pattern
     * is \Q\E.*\Qexample\E.*\Q\E, and matches() accepts any text containing "example".
     */
    private Integer find(List<Map<String, Object>> tabs, String mode, String expected, boolean wildcard) {
        // With wildcards, '*' matches any text and everything else is matched literally.
        String pattern = wildcard ? Arrays.stream(expected.split("\\*", -1))
            .map(Pattern::quote).collect(Collectors.joining(".*")) : null;
        for (Map<String, Object> tab : tabs) {
            Object raw = tab.get("title".equals(mode) ? "title" : "url");
            // A missing field counts as empty text, so an empty expected value matches tabs
            // without that field in exact mode.
            String actual = raw == null ? "" : raw.toString();
            boolean matches = wildcard ? actual.matches(pattern) : actual.equals(expected);
            if (matches && tab.get("tabId") instanceof Number) {
                return ((Number) tab.get("tabId")).intValue();
            }
        }
        return null;
    }

    public String getDescription() { return "Get open web page"; }
}
